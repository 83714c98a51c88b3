/*
 * Shows a list of cartoons from a remote listing API. On start it requests up to 100 entries, and
 * the search button replaces them with up to 50 entries whose name matches the typed text. Both
 * requests run asynchronously on one shared OkHttp client, and the newest request is kept in
 * currentCall so that a new search can cancel whatever is still running. Each callback parses the
 * JSON with Gson on the network thread, then posts one entry per result to the UI thread. There
 * showMovie builds a poster, a text block and a button that opens the entry's player URL in
 * another app.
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
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CartoonsActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    private OkHttpClient client;
    /**
     * Holds the most recently enqueued request, set by fetchInitialData and fetchMovieData. The
     * search click cancels it, so it must already be set when the button is pressed; onCreate sets
     * it by calling fetchInitialData before it attaches the listener.
     */
    private Call currentCall;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartoons);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);
        // One client and one Gson instance are reused for every request and for parsing in both
        // callbacks.
        client = new OkHttpClient();
        gson = new Gson();

        // Загрузка данных при запуске
        fetchInitialData();

        // Blank or whitespace-only input is trimmed to an empty string and only shows a toast, so
        // the current results stay on screen.
        searchButton.setOnClickListener(v -> {
            String movieName = movieNameEditText.getText().toString().trim();
            if (!movieName.isEmpty()) {
                // Cancelling first makes the old call's callbacks drop their work. Its onFailure
                // returns without a toast, and its queued entries check isCanceled before they are
                // added. So rows from the initial load or an earlier search are not mixed into the
                // cleared container.
                currentCall.cancel();
                resultContainer.removeAllViews(); // Очистка старых результатов
                fetchMovieData(movieName);
            } else {
                Toast.makeText(CartoonsActivity.this, "Введите название мультфильма", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests the default cartoon listing with a limit of 100 and no name filter; the parsing and
     * rendering callback is identical to the one in fetchMovieData.
     */
    private void fetchInitialData() {
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=cartoon";
        Request request = new Request.Builder().url(url).build();
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Cancelling a call ends it here with an IOException, and returning early keeps a
                // replaced request from showing a network error.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(CartoonsActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it, so this path needs no separate
                    // close. The parsing below expects total, results, name, year and iframe_url
                    // to be present in the JSON.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    int total = jsonObject.get("total").getAsInt();

                    // total is only checked for being positive; the loop then walks every element
                    // of results, however many there are.
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // Every player URL gets the same fixed host query string appended, so
                            // a value ending in /embed/7 becomes /embed/7?host= followed by that
                            // value.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";

                            // Извлечение данных о стране
                            String country;
                            // country is expected as an object of key-to-name pairs, and only the
                            // first entry's value is shown: {"5":"A","9":"B"} yields "A". A
                            // missing key, a non-object value or an empty {} falls back to the
                            // placeholder text.
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            // Извлечение данных о жанре
                            String genre;
                            // Genre follows the same rule: the first value of a non-empty object,
                            // otherwise the placeholder.
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // A missing key and an explicit JSON null both give null, which
                            // showMovie treats as no image.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Views may only be changed on the UI thread, so each entry is posted
                            // on its own. The cancel check runs when the post executes, which also
                            // covers a search started after parsing began.
                            runOnUiThread(() -> {
                                if (!call.isCanceled()) {
                                    showMovie(posterUrl, name, year, genre, country, iframeUrl);
                                }
                            });
                        }
                    } else {
                        // A zero or negative total shows a toast and leaves the container as it
                        // is.
                        runOnUiThread(() -> Toast.makeText(CartoonsActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // A non-2xx response releases its connection here, before the status message
                    // is shown.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(CartoonsActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }

            // Builds one entry: a horizontal row with a fixed-size poster and four lines of text,
            // then a separate button. Both are appended to resultContainer, so entries accumulate
            // until the next search clears them.
            void showMovie(String posterUrl, String name, int year, String genre, String country, String iframeUrl) {
                LinearLayout movieLayout = new LinearLayout(CartoonsActivity.this);
                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                movieLayout.setPadding(10, 10, 10, 10);

                ImageView posterImageView = new ImageView(CartoonsActivity.this);
                // These sizes are raw pixels, not density-independent units.
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                posterImageView.setLayoutParams(imageParams);
                // Without a poster URL, the ImageView keeps its 200x300 size but stays blank.
                if (posterUrl != null) {
                    Picasso.get().load(posterUrl).into(posterImageView);
                }

                TextView movieInfoTextView = new TextView(CartoonsActivity.this);
                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                movieInfoTextView.setTextSize(16);
                movieInfoTextView.setPadding(10, 0, 10, 0);

                Button openMovieButton = new Button(CartoonsActivity.this);
                openMovieButton.setText("Открыть фильм");
                // ACTION_VIEW leaves the choice of app that opens the URL to the system.
                openMovieButton.setOnClickListener(v -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                    startActivity(browserIntent);
                });

                movieLayout.addView(posterImageView);
                movieLayout.addView(movieInfoTextView);

                // The button is added to the container directly rather than to the row, so it
                // appears below the poster and text.
                resultContainer.addView(movieLayout);
                resultContainer.addView(openMovieButton);
            }
        });
    }

    /**
     * Same flow as fetchInitialData, but filtered by the typed name and limited to 50 results. The
     * callback below parses and renders in the same way, so a change to one must be mirrored in
     * the other.
     */
    private void fetchMovieData(String movieName) {
        // The name is added as an encoded query parameter
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("api.bhcesh.me")
                .addPathSegment("list")
                .addQueryParameter("token", "YOUR_API_TOKEN")
                .addQueryParameter("limit", "50")
                .addQueryParameter("type", "cartoon")
                .addQueryParameter("name", movieName)
                .build();
        Request request = new Request.Builder().url(url).build();
        // Storing the new call here makes this search the one that the next click will cancel.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The cancel() in the click handler ends the previous search here, and it returns
                // quietly.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(CartoonsActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // A search with no matches is expected to report a total of 0, which leads to
                    // the "not found" toast below.
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // The player link gets the same fixed host suffix as in the initial
                            // listing.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";

                            // Извлечение данных о стране
                            String country;
                            // Country and genre each take the first value of a non-empty object;
                            // otherwise they use the placeholder.
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                country = "Неизвестно";
                            }

                            // Извлечение данных о жанре
                            String genre;
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            } else {
                                genre = "Неизвестно";
                            }

                            // A null poster leaves the image area empty instead of starting a
                            // Picasso load.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Entries from this search are dropped if another search has cancelled
                            // it by the time the post runs.
                            runOnUiThread(() -> {
                                if (!call.isCanceled()) {
                                    showMovie(posterUrl, name, year, genre, country, iframeUrl);
                                }
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(CartoonsActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // A failed status releases the connection before the server's status text is
                    // shown in a toast.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(CartoonsActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }

            // Same layout as the initial listing: a row with a 200x300 pixel poster and text,
            // followed by a button, appended in result order.
            void showMovie(String posterUrl, String name, int year, String genre, String country, String iframeUrl) {
                LinearLayout movieLayout = new LinearLayout(CartoonsActivity.this);
                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                movieLayout.setPadding(10, 10, 10, 10);

                ImageView posterImageView = new ImageView(CartoonsActivity.this);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                posterImageView.setLayoutParams(imageParams);
                if (posterUrl != null) {
                    Picasso.get().load(posterUrl).into(posterImageView);
                }

                TextView movieInfoTextView = new TextView(CartoonsActivity.this);
                // Year is an int, so it is printed as a plain number with no formatting.
                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                movieInfoTextView.setTextSize(16);
                movieInfoTextView.setPadding(10, 0, 10, 0);

                Button openMovieButton = new Button(CartoonsActivity.this);
                openMovieButton.setText("Открыть фильм");
                // Each button captures its own iframeUrl, so every entry opens its own link.
                openMovieButton.setOnClickListener(v -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                    startActivity(browserIntent);
                });

                movieLayout.addView(posterImageView);
                movieLayout.addView(movieInfoTextView);

                resultContainer.addView(movieLayout);
                // Each result adds two children to the container, so 50 results give 100 views.
                resultContainer.addView(openMovieButton);
            }
        });
    }
}
