/*
 * Lists TV serials from a remote list API. When the screen opens it requests up to 100 entries.
 * Each non-empty search cancels the request in flight, clears the shown rows and requests up to 50
 * entries matching the typed name. Both requests run on OkHttp background threads, where Gson
 * parses the reply and each entry's fields are extracted; one UI-thread task per entry then builds
 * a poster-and-text row plus a button that opens the entry's link. The field currentCall is shared
 * by the search button and both fetch methods, and each UI task checks its own call's cancel flag
 * so a superseded request adds nothing.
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

public class SerialsActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;

    private OkHttpClient client;
    /**
     * Holds the most recently enqueued request. onCreate assigns it in fetchInitialData before the
     * click listener exists, so the listener's cancel always has a call to act on; cancelling a
     * call that already finished has no effect in OkHttp.
     */
    private Call currentCall;
    /**
     * One Gson instance is shared by both callbacks and only builds JsonObject trees, not typed
     * objects.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serials);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);

        client = new OkHttpClient();
        gson = new Gson();

        fetchInitialData();  // Загружаем первые 100 сериалов при открытии экрана
        searchButton.setOnClickListener(v -> {
            // Trimming means input of only spaces counts as empty: it shows the toast and leaves
            // the current list and request untouched.
            String movieName = movieNameEditText.getText().toString().trim();
            if (!movieName.isEmpty()) {
                // Cancel must come before clearing. Rows from the old request arrive later as
                // queued UI tasks, and only the cancel flag stops them from landing after
                // removeAllViews and mixing with the new results.
                currentCall.cancel();
                resultContainer.removeAllViews();
                fetchMovieData(movieName);
            } else {
                Toast.makeText(SerialsActivity.this, "Введите название сериала", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchInitialData() {
        // limit caps the entry count and type=serials restricts the kind of entry; no name filter
        // is sent here.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=serials";
        Request request = new Request.Builder()
                .url(url)
                .build();

        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports a cancelled call through onFailure with an IOException, so
                // returning here keeps a replaced request from showing a network-error toast.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(SerialsActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it. This and the
                    // parsing below run on the OkHttp thread, so the UI thread only receives
                    // finished values.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // total alone picks between building rows and the "nothing found" toast; when
                    // it is 0 the results array is never read.
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // name, year and iframe_url are read without presence checks. The link
                            // gets a fixed host query parameter appended and is later opened
                            // unchanged by the row's button.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=streaming-site.example";

                            String country;
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.get("country").getAsJsonObject();
                                // Only the first entry's value is shown; Gson keeps object entries
                                // in JSON order. An empty object takes the "Неизвестно" branch.
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            // Genre follows the same rule as country: the first entry's value, or
                            // "Неизвестно" when the key is missing, not an object, or empty.
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.get("genre").getAsJsonObject();
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // Null when the key is absent or JSON null; the row then keeps an
                            // empty 200×300 image slot.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Each entry posts its own task to the main thread's queue, which runs
                            // them in posting order, so rows appear in the same order as the
                            // results array.
                            runOnUiThread(() -> {
                                // The flag is read when the task runs, not when it is posted, so
                                // tasks queued before a search's cancel are still dropped.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(SerialsActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(SerialsActivity.this);
                                // Width 200 and height 300 are raw pixels, because LayoutParams
                                // takes pixel sizes.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                if (posterUrl != null) {
                                    // Picasso loads and sets the image asynchronously, so the row
                                    // is shown first and the poster fills in later.
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(SerialsActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(SerialsActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    // ACTION_VIEW with the link lets the system pick an app that
                                    // handles that URL.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);

                                // Each entry adds two children to resultContainer, the row and
                                // then its button, so the child count is twice the number of
                                // entries.
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        // Also reached when the server reports zero matches for a search, because
                        // the same total check decides it.
                        runOnUiThread(() -> Toast.makeText(SerialsActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Non-2xx replies show only the HTTP reason phrase; the body is closed unread.
                    response.close();
                    // message() comes from the HTTP status line, not the body, so it is still
                    // readable after close.
                    runOnUiThread(() -> Toast.makeText(SerialsActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Same pipeline as fetchInitialData, except the query adds the user's name and a limit of 50.
     * It replaces currentCall so the next search can cancel this request.
     */
    private void fetchMovieData(String movieName) {
        // Uri.encode percent-escapes the name so spaces and Cyrillic letters survive in the query;
        // for example "Dr. House" is sent as "Dr.%20House".
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&type=serials&name=" + Uri.encode(movieName);
        Request request = new Request.Builder()
                .url(url)
                .build();

        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // As in fetchInitialData, a call cancelled by a newer search ends here silently.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(SerialsActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body is consumed and closed here, so it cannot be read again later in
                    // this callback.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // A reply that lacks "total" makes get return null, and the getAsInt call then
                    // throws on this background thread before any row is posted.
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=streaming-site.example";

                            String country;
                            // The size check stops iterator().next() from being called on an empty
                            // object, which would throw.
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.get("country").getAsJsonObject();
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            String genre;
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.get("genre").getAsJsonObject();
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // getAsString on a non-string poster value such as a number returns
                            // its text form, and Picasso then tries to load it.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            runOnUiThread(() -> {
                                // This is the guard that keeps rows from an older search out after
                                // the search button has cleared the container.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(SerialsActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(SerialsActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                if (posterUrl != null) {
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(SerialsActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(SerialsActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    // iframeUrl is captured per entry, so each button opens its
                                    // own entry's link, not the last one parsed.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);

                                resultContainer.addView(movieLayout);
                                // New rows are appended after any rows already present. Only the
                                // search button clears the container, so a second response for the
                                // same call would add duplicate rows.
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(SerialsActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The unread body is closed before toasting, so the connection is released on
                    // this branch too.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(SerialsActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
