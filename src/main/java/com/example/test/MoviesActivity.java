/*
 * Shows a scrollable list of films from a remote list endpoint. On creation it requests up to 100
 * films, and the search button replaces the list with up to 50 films matching the typed name. Both
 * requests share one OkHttpClient, and the latest request is kept in currentCall so that a new
 * search can cancel it. Responses arrive on OkHttp's background thread and are parsed by Gson into
 * a JsonObject tree. Each film's views are then built on the UI thread, after a check that the
 * request was not cancelled.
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
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MoviesActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    private OkHttpClient client;
    /**
     * Holds only the most recent request and is overwritten by each fetch method. fetchInitialData
     * assigns it in onCreate before the click listener is registered, so the search handler finds
     * a call to cancel.
     */
    private Call currentCall;
    /**
     * Used only to parse response bodies into generic JsonObject trees; no typed mapping is done.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);

        client = new OkHttpClient();
        gson = new Gson();

        // Автоматически загружаем данные при запуске активити
        fetchInitialData();

        // The order matters here: cancel the old call, then clear the container, then fetch. UI
        // runnables the old call has already posted see isCanceled() and return, so they cannot
        // add stale rows to the emptied container. Input that trims to empty, such as "   ", shows
        // a toast and leaves the current list and request alone.
        searchButton.setOnClickListener(v -> {
            String movieName = movieNameEditText.getText().toString().trim();
            if (!movieName.isEmpty()) {
                currentCall.cancel();
                resultContainer.removeAllViews();
                fetchMovieData(movieName);
            } else {
                Toast.makeText(this, "Введите название фильма", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Enqueues the unfiltered request (limit=100, type=film). Its response handling matches
     * fetchMovieData's exactly; the two methods differ only in the URL.
     */
    private void fetchInitialData() {
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=film";

        Request request = new Request.Builder()
                .url(url)
                .build();

        currentCall = client.newCall(request);
        // enqueue runs both callbacks on OkHttp's dispatcher thread, not the main thread, which is
        // why every Toast and view change below goes through runOnUiThread.
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call is reported through onFailure. Returning here stops a search
                // that replaced this request from also raising a network-error toast.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(MoviesActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful covers status codes 200–299. string() reads the whole body into
                // memory and closes it, so the body cannot be read a second time.
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // The film list is drawn only when total is positive. A total of zero or less
                    // shows the "nothing found" toast, whatever results contains.
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // The fixed host query string is appended to every film's iframe_url.
                            // For example, ".../embed/5" becomes ".../embed/5?host=…", and the
                            // row's button opens that string.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";

                            // Извлекаем страну и жанр как единичные элементы
                            String country;
                            // country is expected to be a JSON object, and only the value of its
                            // first entry is kept. Gson's JsonObject keeps insertion order, so
                            // {"3":"США","9":"Канада"} gives "США". A missing key, a non-object
                            // value or an empty object falls back to "Неизвестно".
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                Map.Entry<String, JsonElement> countryEntry = countryObject.entrySet().iterator().next();
                                country = countryEntry.getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            // Same first-entry rule as country: a genre object
                            // {"1":"драма","4":"комедия"} gives "драма", and a missing, non-object
                            // or empty genre gives "Неизвестно".
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                Map.Entry<String, JsonElement> genreEntry = genreObject.entrySet().iterator().next();
                                genre = genreEntry.getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // Извлекаем URL постера
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Создаем элементы интерфейса для отображения информации о фильме
                            runOnUiThread(() -> {
                                // One runnable is posted per film and captures that film's values.
                                // If a search cancels this call while runnables are still queued,
                                // each remaining one returns here without adding a row.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(MoviesActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(MoviesActivity.this);
                                // LayoutParams sizes are in pixels, so the poster slot is 200×300
                                // px on every device. The slot is reserved even when posterUrl is
                                // null, which keeps rows aligned.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);
                                if (posterUrl != null) {
                                    // Picasso fetches and decodes the image in the background and
                                    // sets it on the view when it arrives. A row may therefore
                                    // appear first with an empty poster.
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(MoviesActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(MoviesActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    // Each listener captures its own iframeUrl. ACTION_VIEW lets
                                    // the system choose an app that can open the URL.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                // The button is added to resultContainer, not to movieLayout. Each
                                // film therefore adds two consecutive children to the container:
                                // the poster-and-text row, then its button.
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        // Reached when total is zero or negative; earlier results have already
                        // been cleared by the search handler, so the container stays empty.
                        runOnUiThread(() -> Toast.makeText(MoviesActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // For a non-2xx status, only the HTTP reason phrase is shown and the body is
                    // closed unread.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(MoviesActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Uri.encode percent-encodes the typed name before it is appended as the name query parameter.
     * For example, "Star Wars" becomes "Star%20Wars", and Cyrillic letters become their UTF-8
     * percent escapes.
     */
    private void fetchMovieData(String movieName) {
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&type=film&name=" + Uri.encode(movieName);

        Request request = new Request.Builder()
                .url(url)
                .build();

        currentCall = client.newCall(request);
        // This callback repeats the initial-load handling line for line. Any change to parsing,
        // fallbacks or row layout must be made in both callbacks to keep the two lists consistent.
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // As in the initial request, a call cancelled by a newer search leaves without a
                // toast.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(MoviesActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // The same positive-total rule applies to search results; a name with no
                    // matches is expected to produce a total of zero.
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";

                            // Извлекаем страну и жанр как единичные элементы
                            String country;
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                Map.Entry<String, JsonElement> countryEntry = countryObject.entrySet().iterator().next();
                                country = countryEntry.getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                Map.Entry<String, JsonElement> genreEntry = genreObject.entrySet().iterator().next();
                                genre = genreEntry.getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // Извлекаем URL постера
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Создаем элементы интерфейса для отображения информации о фильме
                            runOnUiThread(() -> {
                                // Protects against a second search started while this one's rows
                                // are still being posted. That search cancels this call, so the
                                // queued runnables drop their rows.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(MoviesActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(MoviesActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);
                                if (posterUrl != null) {
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(MoviesActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(MoviesActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                resultContainer.addView(movieLayout);
                                // Rows arrive in the order of the results array, because each
                                // runnable is posted to the main thread in loop order.
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(MoviesActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // A non-2xx search response is handled like the initial one: the body is
                    // released unread and only the HTTP reason phrase reaches the user.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(MoviesActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
