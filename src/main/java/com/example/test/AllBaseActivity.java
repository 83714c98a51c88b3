/*
 * Lists movies from a remote JSON list endpoint and lets the user search that list by title.
 * onCreate finds the views and starts an unfiltered load of up to 100 entries. The search button
 * cancels the request in flight, clears the results and starts a filtered load of up to 50. Both
 * loads go through one shared OkHttpClient and parse the body with Gson on the callback thread.
 * They then post one runnable per movie to the UI thread, which adds a poster, info text and open
 * button. currentCall holds the latest request so the next search can cancel it.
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

public class AllBaseActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    /**
     * A single client is reused for every request, so both loads share its connection pool and
     * dispatcher.
     */
    private OkHttpClient client;
    /**
     * Always the most recently enqueued request: set first by fetchInitialData during onCreate,
     * then replaced by each search.
     */
    private Call currentCall;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_base);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);

        client = new OkHttpClient();
        gson = new Gson();

        // Runs before the click listener is set, so currentCall is already assigned by the time a
        // search can call cancel on it.
        fetchInitialData();

        searchButton.setOnClickListener(v -> {
            String movieName = movieNameEditText.getText().toString().trim();

            if (!movieName.isEmpty()) {
                // Cancelling the old call matters because its callbacks may still be queued. Its
                // onFailure and per-row runnables check isCanceled and drop out, so stale rows
                // cannot land after the clear below.
                currentCall.cancel();
                // Cleared on the UI thread before the new request starts, so the container only
                // ever gets rows from the new call. An exception is runnables already executed
                // before this point, which are wiped here.
                resultContainer.removeAllViews();
                fetchMovieData(movieName);
            } else {
                Toast.makeText(this, "Введите любое название ", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the default listing. It shares its parsing and row-building steps with fetchMovieData
     * and differs only in the URL and result limit.
     */
    private void fetchInitialData() {
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100";

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Stored before enqueueing so a search started while this request is pending can cancel
        // it.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled OkHttp call reports through onFailure with an IOException. Returning
                // here keeps a user-triggered cancel from showing a network error toast.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(AllBaseActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread, so parsing happens off the main thread and
                // every view change is posted through runOnUiThread.
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);

                    // A total of zero or less goes to the "nothing found" toast. If total is
                    // positive but results is empty, the loop adds nothing and no toast is shown.
                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");

                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();

                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // The fixed host query string is appended to every embed link before
                            // it is used by the open button.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";

                            // Country and genre are objects; the first entry's value is shown
                            String country = (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) ?
                                    movie.getAsJsonObject("country").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";

                            // Falls back to the "unknown" label when the key is missing, is not an
                            // object or is empty. Otherwise the first entry's value is used, e.g.
                            // {"3":"Drama","9":"Comedy"} gives Drama, because Gson keeps members
                            // in document order.
                            String genre = (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) ?
                                    movie.getAsJsonObject("genre").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";

                            // A missing or JSON-null poster becomes Java null, which leaves the
                            // image view blank but still sized.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // One runnable is posted per movie. They run in posting order on the
                            // main thread, so rows appear in the same order as the JSON array.
                            runOnUiThread(() -> {
                                // Checked again here because cancel can happen between parsing and
                                // this runnable running. The check uses this callback's own call,
                                // not currentCall, so only rows from the cancelled request are
                                // skipped.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(AllBaseActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(AllBaseActivity.this);
                                // The sizes are raw pixels, not dp, so the poster's physical size
                                // changes with screen density.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                if (posterUrl != null) {
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(AllBaseActivity.this);
                                movieInfoTextView.setText(
                                        "Название: " + name + "\n" +
                                        "Год: " + year + "\n" +
                                        "Жанр: " + genre + "\n" +
                                        "Страна: " + country
                                );
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(AllBaseActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                // iframeUrl is captured per row, so each button opens its own
                                // movie link in whatever app handles ACTION_VIEW.
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                // The info row and its button are added as two separate children
                                // of resultContainer, the row first and the button below it.
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(AllBaseActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Unsuccessful responses release their connection here. response.message() is
                    // the HTTP status text, not the body, so it is still readable afterwards.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(AllBaseActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Searches by title. The cancellation checks and row layout follow the same rules as
     * fetchInitialData.
     */
    private void fetchMovieData(String movieName) {
        // Uri.encode percent-escapes the user's text, so spaces and non-ASCII titles form a valid
        // query value; for example "Star Wars" becomes Star%20Wars.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&name=" + Uri.encode(movieName);

        Request request = new Request.Builder()
                .url(url)
                .build();

        // Replaces currentCall so a later search cancels this request rather than the earlier one.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Ignores failures caused by the next search cancelling this call, so only real
                // network errors reach the user.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(AllBaseActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);

                    // Same threshold as the initial load: a total of zero or less means a "nothing
                    // found" toast, and earlier rows were already cleared by the click handler.
                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");

                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();

                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";

                            // Country and genre are objects; the first entry's value is shown
                            String country = (movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0) ?
                                    movie.getAsJsonObject("country").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";

                            String genre = (movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0) ?
                                    movie.getAsJsonObject("genre").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";

                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            runOnUiThread(() -> {
                                // This guard keeps a superseded search from adding its rows after
                                // a newer search has cleared the container.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(AllBaseActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                ImageView posterImageView = new ImageView(AllBaseActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(200, 300);
                                posterImageView.setLayoutParams(imageParams);

                                if (posterUrl != null) {
                                    Picasso.get().load(posterUrl).into(posterImageView);
                                }

                                TextView movieInfoTextView = new TextView(AllBaseActivity.this);
                                movieInfoTextView.setText(
                                        "Название: " + name + "\n" +
                                                "Год: " + year + "\n" +
                                                "Жанр: " + genre + "\n" +
                                                "Страна: " + country
                                );
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);

                                Button openMovieButton = new Button(AllBaseActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(AllBaseActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The connection is closed before the toast runnable is posted. The lambda
                    // only reads the status message already held by the response object.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(AllBaseActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
