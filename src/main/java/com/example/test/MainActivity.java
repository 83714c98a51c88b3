/*
 * Main menu screen. onCreate binds eight category buttons and one floating button. Each category
 * listener starts one screen through an explicit Intent, and the floating button opens a fixed web
 * page through an ACTION_VIEW intent. No state is kept besides the view references.
 */
package com.example.test;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity extends AppCompatActivity {

    /**
     * All of these are assigned and used only in onCreate, and they must match the ids in
     * activity_main.
     */
    private Button btnMovies, btnSerials, btnCartoons, btnCartoonSeries, btnAnime, btnAnimeSeries, btnUpdates, btnFullBase;
    private FloatingActionButton fabWebsite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Инициализация кнопок
        btnMovies = findViewById(R.id.btnMovies);
        btnSerials = findViewById(R.id.btnSerials);
        btnCartoons = findViewById(R.id.btnCartoons);
        btnCartoonSeries = findViewById(R.id.btnCartoonSeries);
        btnAnime = findViewById(R.id.btnAnime);
        btnAnimeSeries = findViewById(R.id.btnAnimeSeries);
        btnUpdates = findViewById(R.id.btnUpdates);  // Обновления
        btnFullBase = findViewById(R.id.btnFullBase);  // Полная база
        fabWebsite = findViewById(R.id.fabWebsite);

        // Назначение слушателей кликов
        btnMovies.setOnClickListener(v -> openMoviesActivity());
        btnSerials.setOnClickListener(v -> openSerialsActivity());
        btnCartoons.setOnClickListener(v -> openCartoonsActivity());
        btnCartoonSeries.setOnClickListener(v -> openCartoonSeriesActivity());
        btnAnime.setOnClickListener(v -> openAnimeActivity());
        btnAnimeSeries.setOnClickListener(v -> openAnimeSeriesActivity());
        btnUpdates.setOnClickListener(v -> openShowActivity());  // Обновления
        btnFullBase.setOnClickListener(v -> openAllBaseActivity());  // Полная база

        // Назначение слушателя для FloatingActionButton
        fabWebsite.setOnClickListener(v -> openVidhabWebsite());
    }

    /**
     * Shows a short toast naming the given category. It does not start any screen.
     */
    private void showCategory(String category) {
        Toast.makeText(this, "Вы выбрали категорию: " + category, Toast.LENGTH_SHORT).show();
    }

    private void openCartoonsActivity() {
        // Explicit intents start the named class directly, and each target activity must be
        // declared in the app manifest.
        Intent intent = new Intent(MainActivity.this, CartoonsActivity.class);
        startActivity(intent);
    }

    private void openMoviesActivity() {
        Intent intent = new Intent(MainActivity.this, MoviesActivity.class);
        startActivity(intent);
    }

    private void openSerialsActivity() {
        Intent intent = new Intent(MainActivity.this, SerialsActivity.class);
        startActivity(intent);
    }

    private void openCartoonSeriesActivity() {
        // CartoonsSerialsActivity sends its initial request as soon as it is created, so its list
        // starts loading when this button is tapped.
        Intent intent = new Intent(MainActivity.this, CartoonsSerialsActivity.class);
        startActivity(intent);
    }

    private void openAnimeActivity() {
        Intent intent = new Intent(MainActivity.this, AnimeActivity.class);
        startActivity(intent);
    }

    private void openAnimeSeriesActivity() {
        Intent intent = new Intent(MainActivity.this, AnimeSeriesActivity.class);
        startActivity(intent);
    }

    // Метод для открытия ShowActivity (Обновления)
    private void openShowActivity() {
        Intent intent = new Intent(MainActivity.this, ShowActivity.class);
        startActivity(intent);
    }

    // Метод для открытия AllBaseActivity (Полная база)
    private void openAllBaseActivity() {
        Intent intent = new Intent(MainActivity.this, AllBaseActivity.class);
        startActivity(intent);
    }

    // Метод для открытия сайта при нажатии на FloatingActionButton
    private void openVidhabWebsite() {
        // The page address is fixed. startActivity needs an installed app, such as a browser, that
        // can handle the URI.
        Uri vidhabUri = Uri.parse("https://media-portal.example/73347-apk.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, vidhabUri);
        startActivity(intent);
    }
}
