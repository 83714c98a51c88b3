/*
 * Lists anime series from a remote catalogue endpoint: on creation it requests up to 100 entries,
 * and each search replaces them with up to 50 entries matching the typed name. Both requests run
 * asynchronously through one shared OkHttpClient. Each callback parses the JSON body with Gson on
 * the background thread, then posts one UI runnable per result that builds a poster, a text block
 * and an open button into resultContainer. The field currentCall points at the most recent
 * request, so a search can cancel the earlier one before clearing the container, and each queued
 * runnable checks its own call's cancel flag before adding views.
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

/**
 * Everything is created in onCreate, so recreating the activity, for example on rotation, rebuilds
 * the client and sends the initial request again.
 */
public class AnimeSeriesActivity extends AppCompatActivity {

    private EditText movieNameEditText;
    private Button searchButton;
    private LinearLayout resultContainer;
    private OkHttpClient client;
    /**
     * Reassigned by both fetch methods, so it holds only the latest request; the search button
     * cancels it to stop older results from landing in the cleared container.
     */
    private Call currentCall;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views, client and gson are set up before fetchInitialData because its callbacks use
        // them. Starting that request before registering the click listener also means currentCall
        // is non-null whenever a search can cancel it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anime_series);

        movieNameEditText = findViewById(R.id.movieNameEditText);
        searchButton = findViewById(R.id.searchButton);
        resultContainer = findViewById(R.id.resultContainer);

        client = new OkHttpClient();
        gson = new Gson();

        fetchInitialData();

        searchButton.setOnClickListener(v -> {
            // Trimming makes an input of only spaces count as empty, so it takes the toast branch
            // instead of sending a request.
            String movieName = movieNameEditText.getText().toString().trim();
            if (!movieName.isEmpty()) {
                // Cancel comes before clearing, so rows still queued from the old call see the
                // cancel flag and skip themselves rather than reappearing after removeAllViews.
                // Cancelling a call that has already finished does nothing.
                currentCall.cancel();
                resultContainer.removeAllViews();
                fetchMovieData(movieName);
            } else {
                Toast.makeText(this, "Введите название мультфильма", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the unfiltered list request, capped at 100 results, and renders each result as a row
     * plus a button.
     */
    private void fetchInitialData() {
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=100&type=anime-serials";
        Request request = new Request.Builder().url(url).build();
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled by a new search also ends in onFailure, and it returns silently
                // so the user sees no false network error.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(AnimeSeriesActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body into memory and closes it, so the body cannot
                    // be read a second time.
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // The decision uses the reported total, not the array length; a total of 0
                    // leads to the "nothing found" toast.
                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            // Name, year and iframe_url are read without a presence check, unlike
                            // country, genre and poster below.
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            // A fixed host query parameter is appended to the link that the row's
                            // button opens.
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";
                            // Only the first entry's value is shown: a country object of
                            // {"1":"Japan","2":"USA"} yields "Japan", while a missing, non-object
                            // or empty {} value yields the "unknown" label. Genre below follows
                            // the same rule.
                            String country = movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0 ?
                                    movie.getAsJsonObject("country").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";
                            String genre = movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0 ?
                                    movie.getAsJsonObject("genre").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";
                            // A JSON null or absent poster becomes Java null, which makes the row
                            // skip image loading.
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            // Each result posts its own runnable, so rows appear one by one in
                            // array order. The values are extracted first because the lambda can
                            // only capture effectively final locals.
                            runOnUiThread(() -> {
                                // Runnables already queued when a search cancels this call still
                                // run, and this check discards them.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(AnimeSeriesActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                // 图片部分
                                ImageView posterImageView = new ImageView(AnimeSeriesActivity.this);
                                // Plain LayoutParams sizes are in pixels, not dp, so the poster's
                                // on-screen size varies with screen density.
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                                        200, 300  // 宽度设为200，高度设为300
                                );
                                posterImageView.setLayoutParams(imageParams);
                                // Without a poster URL the ImageView stays empty but still takes
                                // its 200 by 300 pixel space, which keeps rows aligned.
                                if (posterUrl != null) {
                                    Picasso.get()
                                            .load(posterUrl)  // 加载图片
                                            .into(posterImageView);  // 显示到 ImageView
                                }

                                // 文本部分
                                TextView movieInfoTextView = new TextView(AnimeSeriesActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                // The text size unit defaults to sp, so it follows the user's
                                // font-size setting.
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);  // 添加边距

                                // 按钮
                                Button openMovieButton = new Button(AnimeSeriesActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                // ACTION_VIEW hands the link to whichever installed app handles
                                // it, usually a browser.
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                // 添加到布局
                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                // Each result adds two children to the container, the row and then
                                // its button, so the button sits below its row rather than inside
                                // it.
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(AnimeSeriesActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // For a non-2xx status the body is never read, so the response is closed here
                    // to release the connection before the status message is shown.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(AnimeSeriesActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
    /**
     * Works like fetchInitialData but filters by name and caps results at 50. It is called only
     * after the previous call was cancelled and the container cleared.
     */
    private void fetchMovieData(String movieName) {
        // Uri.encode percent-escapes the user's text, for example "one piece" becomes
        // "one%20piece", so spaces and symbols cannot break the query string.
        String url = "https://api.bhcesh.me/list?token=YOUR_API_TOKEN&limit=50&type=anime-serials&name=" + Uri.encode(movieName);
        Request request = new Request.Builder().url(url).build();
        // Storing the new call here lets the next search cancel this one.
        currentCall = client.newCall(request);
        currentCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failure caused by cancellation is ignored, as in the initial request.
                if (call.isCanceled()) {
                    return;
                }
                runOnUiThread(() -> Toast.makeText(AnimeSeriesActivity.this, "Ошибка сети: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    JsonObject jsonObject = gson.fromJson(jsonResponse, JsonObject.class);
                    // When no title matches, the reported total is 0, and the user gets a "nothing
                    // found" toast instead of an empty list.
                    int total = jsonObject.get("total").getAsInt();
                    if (total > 0) {
                        JsonArray resultsArray = jsonObject.getAsJsonArray("results");
                        for (JsonElement resultElement : resultsArray) {
                            JsonObject movie = resultElement.getAsJsonObject();
                            String name = movie.get("name").getAsString();
                            int year = movie.get("year").getAsInt();
                            String iframeUrl = movie.get("iframe_url").getAsString() + "?host=vidhab.ru";
                            String country = movie.has("country") && movie.get("country").isJsonObject() && movie.getAsJsonObject("country").size() > 0 ?
                                    movie.getAsJsonObject("country").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";
                            String genre = movie.has("genre") && movie.get("genre").isJsonObject() && movie.getAsJsonObject("genre").size() > 0 ?
                                    movie.getAsJsonObject("genre").entrySet().iterator().next().getValue().getAsString() : "Неизвестно";
                            String posterUrl = movie.has("poster") && !movie.get("poster").isJsonNull() ? movie.get("poster").getAsString() : null;

                            runOnUiThread(() -> {
                                // This discards rows from a search that a newer search has
                                // superseded while its runnables were still queued.
                                if (call.isCanceled()) {
                                    return;
                                }
                                LinearLayout movieLayout = new LinearLayout(AnimeSeriesActivity.this);
                                movieLayout.setOrientation(LinearLayout.HORIZONTAL);
                                movieLayout.setPadding(10, 10, 10, 10);

                                // 图片部分
                                ImageView posterImageView = new ImageView(AnimeSeriesActivity.this);
                                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                                        200, 300  // 宽度设为200，高度设为300
                                );
                                posterImageView.setLayoutParams(imageParams);
                                if (posterUrl != null) {
                                    Picasso.get()
                                            .load(posterUrl)  // 加载图片
                                            .into(posterImageView);  // 显示到 ImageView
                                }

                                // 文本部分
                                TextView movieInfoTextView = new TextView(AnimeSeriesActivity.this);
                                movieInfoTextView.setText("Название: " + name + "\nГод: " + year + "\nЖанр: " + genre + "\nСтрана: " + country);
                                movieInfoTextView.setTextSize(16);
                                movieInfoTextView.setPadding(10, 0, 10, 0);  // 添加边距

                                // 按钮
                                Button openMovieButton = new Button(AnimeSeriesActivity.this);
                                openMovieButton.setText("Открыть фильм");
                                openMovieButton.setOnClickListener(v -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iframeUrl));
                                    startActivity(browserIntent);
                                });

                                // 添加到布局
                                movieLayout.addView(posterImageView);
                                movieLayout.addView(movieInfoTextView);
                                resultContainer.addView(movieLayout);
                                resultContainer.addView(openMovieButton);
                            });
                        }
                    } else {
                        runOnUiThread(() -> Toast.makeText(AnimeSeriesActivity.this, "Ничего не найдено", Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // The body is closed unread for a non-2xx status, and only the status message
                    // reaches the user.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(AnimeSeriesActivity.this, "Ошибка сервера: " + response.message(), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }
}
