/*
 * Loads a list of TV shows from a remote JSON list service on start, and replaces it with
 * name-filtered results when the user searches. onCreate binds the views, creates one OkHttpClient
 * and one Gson shared by both fetches, starts the unfiltered fetch, and wires the search button to
 * cancel the current request, clear the results and start a filtered one. Each fetch enqueues an
 * asynchronous call kept in currentCall and parses the body on OkHttp's background thread. It then
 * posts one UI task per result, which builds a row with poster, text and an open button. Those
 * tasks return early once their call is cancelled, so rows from a superseded request are dropped.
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
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ShowActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    /**
     * One client for every request, so calls share its connection pool and dispatcher.
     */
    private OkHttpClient client;
    /**
     * Holds the request most recently enqueued by either fetch method. The search handler cancels
     * it, and the pending row-building tasks of that request then see isCanceled() and add
     * nothing.
     */
    private Call currentCall;
    /**
     * Used only to parse response bodies into a JsonObject tree, which the callbacks read field by
     * field rather than mapping to typed classes.
     */
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the findViewById lookups below, which search the layout inflated here.
        setContentView(R.layout.activity_show);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);

        client = new OkHttpClient();
        gson = new Gson();

        // Fetch the list of shows when the activity is created
        fetchInitialData();

        searchButton.setOnClickListener(view -> {
            // Trimming makes input of only spaces, such as "   ", count as empty, so it shows the
            // toast instead of sending a request.
            String movieName = movieNameEditText.getText().toString().trim();
            if (!movieName.isEmpty()) {
                // Clear previous search results
                currentCall.cancel();
                // The cancel just above must happen before this clear. currentCall is never null
                // here, since fetchInitialData assigned it in onCreate. Rows already posted by the
                // old call check isCanceled() and skip themselves, so nothing from it is appended
                // after the container is emptied.
                resultContainer.removeAllViews();
                // Fetch movie data based on user's search input
                fetchMovieData(movieName);
            } else {
                Toast.makeText(ShowActivity.this, "Введите название ТВ шоу", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Fetch the initial data when the activity is created
    private void fetchInitialData() {
        // Asks for up to 100 items of type show with no name filter; the search request differs
        // only in its limit and its name parameter.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=show";

        Request request = new Request.Builder().url(url).build();

        // Stored before enqueueing so that a later search click can cancel this exact call.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports a cancelled call through onFailure, so this return keeps a
                // deliberate cancel from showing a network-error toast.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(ShowActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory at once, and the body can be read
                    // only one time.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // The result array is read only when total is positive. A total of 0 shows the
                    // "nothing found" toast instead of rendering rows.
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");

                        // Each element posts its own UI task, so rows appear in array order, each
                        // row followed by its open button.
                        for (var resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString()+"?host=vidhab.ru" ;
                            String country = "Неизвестно";
                            // Country is expected to be a JSON object, and only the value of its
                            // first entry is shown. For example, {"1":"A","2":"B"} gives "A". A
                            // missing, non-object or empty value keeps the default.
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            }
                            String genre = "Неизвестно";
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            }
                            // A missing or JSON-null poster becomes null, and the poster view
                            // below is then left empty at its fixed size.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Update UI with the fetched movie data
                            String finalCountry = country;
                            // country and genre are reassigned above, so these effectively final
                            // copies are what the UI lambda may capture.
                            String finalGenre = genre;
                            runOnUiThread(() -> {
                                // Checked again on the main thread, because a cancel can happen
                                // after this task was posted but before it runs.
                                if (call.isCanceled()) {
                                    return;
                                }
                                // Create horizontal layout
                                LinearLayout movieLayout = new LinearLayout(ShowActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                // Create ImageView for poster
                                ImageView posterImageView = new ImageView(ShowActivity.this);
                                // LayoutParams sizes are raw pixels, so the poster is 200 by 300
                                // px regardless of screen density.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300); // Fixed size for poster
                                posterImageView.setLayoutParams(imageParams);
                                if (posterUrl != null) {
                                    // Picasso downloads asynchronously and sets the image when it
                                    // arrives; this line returns at once.
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                // Create TextView for movie details
                                TextView movieInfoTextView = new TextView(ShowActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\n"
                                        + "Год: " + year + "\n"
                                        + "Жанр: " + finalGenre + "\n"
                                        + "Страна: " + finalCountry  );
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                // Create "Open Movie" button
                                Button openMovieButton = new Button(ShowActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    // ACTION_VIEW with the player URL lets the system pick an app
                                    // that can open it, such as a browser.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                // Add views to the layout
                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);

                                // Add the horizontal layout to the result container
                                resultContainer.addView(movieLayout);
                                // The button goes into the container directly, below its row, not
                                // inside the horizontal row.
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(ShowActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The body is not read on this path, so it is closed here. message() still
                    // returns the status text, because it comes from the response line, not the
                    // body.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(ShowActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    // Fetch movie data based on the user's search input
    private void fetchMovieData(String movieName) {
        // Uri.encode percent-encodes the typed name so spaces and non-ASCII letters form a valid
        // query. For example, "a b" becomes "a%20b".
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&type=show&name=" + Uri.encode(movieName);

        Request request = new Request.Builder().url(url).build();

        // Overwrites the reference; the click handler has already cancelled the call it pointed
        // to.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(ShowActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // Parsing and row building below follow the same steps as fetchInitialData, so
                    // a change to the response format needs the same change in both methods.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    int total = jsonObject.get("total").getAsInt();

                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");


                        for (var resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString()+"?host=vidhab.ru" ;
                            String country = "Неизвестно";
                            if (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) {
                                JsonObject countryObject = movie.getAsJsonObject("country");
                                country = countryObject.entrySet().iterator().next().getValue().getAsString();
                            }
                            String genre = "Неизвестно";
                            if (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) {
                                JsonObject genreObject = movie.getAsJsonObject("genre");
                                genre = genreObject.entrySet().iterator().next().getValue().getAsString();
                            }
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Update UI with the fetched movie data
                            String finalCountry = country;
                            String finalGenre = genre;
                            runOnUiThread(() -> {
                                // This guard drops rows of a search that a newer search has
                                // cancelled, so results of two queries never mix in the container.
                                if (call.isCanceled()) {
                                    return;
                                }
                                // Create horizontal layout
                                LinearLayout movieLayout = new LinearLayout(ShowActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                // Create ImageView for poster
                                ImageView posterImageView = new ImageView(ShowActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300); // Fixed size for poster
                                posterImageView.setLayoutParams(imageParams);
                                if (posterUrl != null) {
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                // Create TextView for movie details
                                TextView movieInfoTextView = new TextView(ShowActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\n"
                                        + "Год: " + year + "\n"
                                        + "Жанр: " + finalGenre + "\n"
                                        + "Страна: " + finalCountry);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                // Create "Open Movie" button
                                Button openMovieButton = new Button(ShowActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                // Add views to the layout
                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);

                                // Add the horizontal layout to the result container
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(ShowActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // On a non-2xx status only a server-error toast is shown; rows already in the
                    // container stay as they are.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(ShowActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
