/*
 * Lists cartoon series from a remote list endpoint. On creation it requests up to 100 items. Each
 * search cancels the request in flight, clears the results and requests up to 50 items matching
 * the typed name. Both requests run on OkHttp's background threads, where Gson parses the body
 * into per-item fields; one UI-thread task is then posted per item to build a poster-and-text row
 * plus an open button. currentCall is the state the two paths share: it holds the newest call, and
 * each posted task checks whether its call was cancelled, so rows from a replaced request never
 * reach the list.
 */
package com.example.test;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CartoonsSerialsActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    /**
     * One client serves both the initial load and every search.
     */
    private OkHttpClient client;
    /**
     * Replaced each time a request is enqueued, so only the newest request can be cancelled from
     * the search button.
     */
    private Call currentCall;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartoons_series);

        // Инициализация UI компонентов
        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);
        client = new OkHttpClient();  // Инициализация OkHttp клиента
        gson = new Gson();            // Инициализация Gson

        // Получаем список мульт-сериалов
        fetchInitialData();

        // The input is trimmed first, so text made only of spaces counts as empty and shows a
        // toast instead of sending a request.
        searchButton.setOnClickListener(v -> {
            String movieName = movieNameEditText.getText().toString().trim();
            if (!movieName.isEmpty()) {
                // The cancel must come before the clear. Rows of the previous call may already be
                // queued on the UI thread, and their isCanceled check then drops them so they
                // cannot appear after the clear. fetchInitialData assigns currentCall in onCreate
                // before any click is possible, so it is set here.
                currentCall.cancel();
                resultContainer.removeAllViews();
                fetchMovieData(movieName);  // Получаем данные о фильмах
            } else {
                Toast.makeText(CartoonsSerialsActivity.this, "Введите название мульт-сериала", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the fixed list URL with limit 100, stores the call in currentCall and enqueues it. It
     * runs once from onCreate, so it appends to the container without clearing it first.
     */
    private void fetchInitialData() {
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=cartoon-serials";

        Request request = new Request.Builder().url(url).build();
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports a cancelled call through onFailure with an IOException. Returning
                // here keeps a request replaced by a search from showing a network-error toast.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(CartoonsSerialsActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only successful (2xx) responses are parsed. body().string() reads the whole body
                // into memory and closes it.
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);

                    // A total of zero or less skips the results array and shows the nothing-found
                    // toast. A present total is expected on every successful reply.
                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // A fixed host query parameter is appended to every item's link with a
                            // plain '?'.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=media-portal.example";

                            String country;
                            // country is an object of entries, and only the first entry's value is
                            // shown. For {"3":"A","7":"B"} the result is "A", because Gson's
                            // JsonObject keeps insertion order. A missing field, a non-object
                            // value or an empty object falls back to the placeholder text.
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                country = movie.getAsJsonObject("country").entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            // Same first-entry rule as country: a genre object {"12":"X"} yields
                            // "X".
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                genre = movie.getAsJsonObject("genre").entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // A missing poster and a JSON null poster both leave posterUrl null,
                            // and the image view then stays blank.
                            String posterUrl = null;
                            if (movie.has("poster") && !movie.get("poster").isJsonNull()) {
                                posterUrl = movie.get("poster").getAsString();
                            }

                            // posterUrl is reassigned above, so the lambda needs this copy, which
                            // is never reassigned.
                            String finalPosterUrl = posterUrl;
                            // One UI task is posted per item, so rows appear in the same order as
                            // the results array.
                            runOnUiThread(() -> {
                                // Checked again on the UI thread, because a search can cancel the
                                // call after parsing has finished but before this task runs.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(CartoonsSerialsActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(CartoonsSerialsActivity.this);
                                // The size is in raw pixels, not dp, so the poster's physical size
                                // varies with screen density.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);
                                if (finalPosterUrl != null) {
                                    Picasso.get().load(finalPosterUrl).into(posterImageView); // Загрузка изображения с помощью Picasso
                                }

                                TextView movieInfoTextView = new TextView(CartoonsSerialsActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(CartoonsSerialsActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                // Each button captures its own item's iframeUrl. An ACTION_VIEW
                                // intent hands the link to whichever installed app handles it.
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                // The row and its button are added as two separate children, so
                                // each item takes two consecutive entries in resultContainer.
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        // Reached when total is zero or less; no rows are added.
                        runOnUiThread(() -> Toast.makeText(CartoonsSerialsActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The body is never read on this path, so the response is closed here. The
                    // toast shows the HTTP reason phrase.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(CartoonsSerialsActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    // Метод для получения информации о фильмах
    private void fetchMovieData(String movieName) {
        // Follows the same flow as fetchInitialData, but with limit 50 and a name filter.
        // Uri.encode percent-escapes the query, so "Tom Jerry" becomes "Tom%20Jerry" and Cyrillic
        // letters become UTF-8 escapes.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&type=cartoon-serials&name=" + Uri.encode(movieName);

        Request request = new Request.Builder().url(url).build();
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A search that replaces this one cancels it, and the cancel arrives here; it is
                // ignored silently.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(CartoonsSerialsActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The parsing below matches the initial list field by field, so a change to
                    // the item format must be made in both callbacks.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);

                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // Appended with '?' just as in the initial list.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=media-portal.example";
                            String country;

                            // Обрабатываем страну
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                country = movie.getAsJsonObject("country").entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;

                            // Обрабатываем жанр
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                genre = movie.getAsJsonObject("genre").entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // Получаем URL изображения (poster)
                            String posterUrl = null;
                            if (movie.has("poster") && !movie.get("poster").isJsonNull()) {
                                posterUrl = movie.get("poster").getAsString();
                            }

                            // Needed because posterUrl is reassigned above, and the lambda may
                            // only capture a variable that is never reassigned.
                            String finalPosterUrl = posterUrl;

                            // Rows are appended without clearing the container. Those of a call
                            // that a newer search has cancelled are dropped.
                            runOnUiThread(() -> {
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(CartoonsSerialsActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                // Создаем ImageView и загружаем изображение
                                ImageView posterImageView = new ImageView(CartoonsSerialsActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                // Загружаем изображение с помощью Picasso
                                if (finalPosterUrl != null) {
                                    // Picasso loads the image off the main thread and sets it on
                                    // the view when it arrives.
                                    Picasso.get().load(finalPosterUrl).into(posterImageView); // Loading the image with Picasso
                                }

                                // Текстовое описание фильма
                                TextView movieInfoTextView = new TextView(CartoonsSerialsActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                // Создаем кнопку для открытия ссылки
                                Button openMovieButton = new Button(CartoonsSerialsActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    // Переход на ссылку
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                // Добавляем элементы в LinearLayout
                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);

                                // Добавляем Layout в контейнер с результатами
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);  // Добавляем кнопку
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(CartoonsSerialsActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    response.close();
                    // Shows the HTTP reason phrase. No rows are added, and rows already shown stay
                    // in place.
                    runOnUiThread(() -> Toast.makeText(CartoonsSerialsActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
