/*
 * Shows a list of anime fetched from a remote list endpoint and lets the user search it by name.
 * onCreate builds the views, starts an unfiltered request for up to 100 items, and then wires the
 * search button. Pressing search cancels the request held in currentCall, clears the results and
 * starts a name-filtered request for up to 50 items. Both callbacks parse the JSON with Gson on
 * OkHttp's worker thread and post one UI task per item, which builds a row with a poster, a text
 * block and a button. Each task first checks whether its call was cancelled, so rows from a
 * superseded request are not added after the container is cleared.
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

public class AnimeActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    /**
     * One client is shared by both requests, so they use the same connection pool and dispatcher.
     */
    private OkHttpClient client;
    /**
     * Holds the request most recently enqueued by either fetch method, and each fetch overwrites
     * it. The search listener cancels it, while the callbacks test their own call argument rather
     * than this field.
     */
    private Call currentCall;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);

        // The client and gson must exist before fetchInitialData runs, because that method and its
        // callback use both.
        client = new OkHttpClient();
        gson = new Gson();

        // Загрузка данных при запуске
        fetchInitialData();

        // This listener is set after fetchInitialData has assigned currentCall, so currentCall is
        // non-null by the time a click can call cancel().
        searchButton.setOnClickListener(v -> {
            String movieName = movieNameEditText.getText().toString().trim();
            // Input is trimmed first, so a query of only spaces counts as empty and shows the
            // toast instead of sending a request.
            if (!movieName.isEmpty()) {
                // Cancelling stops the earlier request from adding rows. Its onFailure returns
                // silently, and any row tasks it already posted return early on their isCanceled
                // check.
                currentCall.cancel();
                // Clears rows from the previous list, whether it came from the startup load or an
                // earlier search, before the new results arrive.
                resultContainer.removeAllViews();
                fetchMovieData(movieName);
            } else {
                Toast.makeText(this, "Введите название мультфильма", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchInitialData() {
        // The startup request has no name filter and asks for up to 100 items of type anime.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=anime";

        Request request = new Request.Builder()
                .url(url)
                .build();

        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled by a new search also reaches onFailure. Skipping the toast
                // keeps an expected cancellation from being shown as a network error.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(AnimeActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status goes to the else branch, and the body is never parsed there.
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);

                    // The "total" field alone decides between building rows and showing "Ничего не
                    // найдено". The results array is read only when total is above zero.
                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        // Each element posts its own UI task. Rows therefore appear in array
                        // order, one task per item, and never in a single batch.
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();

                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // A fixed host query parameter is appended to the iframe URL. The
                            // row's button opens exactly this string.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=media-site.example";

                            String country;
                            // The checks run in order and stop at the first false one, so
                            // getAsJsonObject is only reached when the value really is an object.
                            // A missing key, a string, an array or {} all give "Неизвестно".
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            // Genre follows the same three-step test as country.
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // A missing poster key or a JSON null both give null. In that case the
                            // image view is still added as an empty 200×300 slot.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Views can only be touched on the main thread, and this callback runs
                            // on an OkHttp worker thread, so the row is built inside
                            // runOnUiThread.
                            runOnUiThread(() -> {
                                // This is checked again here because a search may cancel the call
                                // after parsing but before this task runs. Without it, old rows
                                // would land in the freshly cleared container.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(AnimeActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(AnimeActivity.this);
                                // The width and height are raw pixels (200 and 300), not
                                // density-independent units.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                if (posterUrl != null) {
                                    // Picasso loads the image asynchronously into the view after
                                    // the row has already been added.
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(AnimeActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(AnimeActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                // Each button captures its own item's iframeUrl, so every button
                                // opens its own entry.
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                // Each item adds two children to resultContainer: first the
                                // horizontal row, then its button.
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(AnimeActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The response is closed here because this branch never reads the body.
                    response.close();
                    // response.message() is the HTTP reason phrase that came with the status line.
                    runOnUiThread(() -> Toast.makeText(AnimeActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Works like fetchInitialData, but the limit is 50 and a name filter is added.
     */
    private void fetchMovieData(String movieName) {
        // Uri.encode percent-escapes the query. For example, "Ван Пис" has its space turned into
        // %20 and its Cyrillic letters into UTF-8 %XX sequences, so the name cannot break the
        // query string.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&type=anime&name=" + Uri.encode(movieName);

        Request request = new Request.Builder()
                .url(url)
                .build();

        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // This is how the silent cancellation from the search listener is handled when a
                // newer search replaces this one.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(AnimeActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);

                    int total = jsonObject.get("total").getAsInt();
                    // When total is zero the container stays empty, because the listener already
                    // cleared it, and only the toast shows.
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();

                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=media-site.example";

                            String country;
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                // Only the first entry of "country" is shown, in the order the
                                // JSON listed it. An empty object takes the "Неизвестно" branch.
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // The poster falls back to null here on the same terms as in the
                            // startup request.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            runOnUiThread(() -> {
                                // This protects against a quick second search. Rows from the first
                                // query are dropped if their call was cancelled before this task
                                // ran.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(AnimeActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(AnimeActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                if (posterUrl != null) {
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(AnimeActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(AnimeActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                resultContainer.addView(movieLayout);
                                // Search results are appended into the container that the listener
                                // cleared, so only this query's rows remain.
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        // This toast is the only feedback when the name matched nothing.
                        runOnUiThread(() -> Toast.makeText(AnimeActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    response.close();
                    // A server error leaves the container empty, because it was cleared before the
                    // request began.
                    runOnUiThread(() -> Toast.makeText(AnimeActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
