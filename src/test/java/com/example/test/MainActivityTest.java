/*
 * Drives the start screen under Robolectric: each section button must start the matching screen,
 * and that screen, built from the intent it was started with, must have the result container, name
 * field and search button. The website button must start a view of one fixed address.
 */
package com.example.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachSectionButtonOpensItsScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Parallel to screens below: button i must open screen i, so both arrays keep the same
        // order and length.
        int[] buttons = {R.id.btnMovies, R.id.btnSerials, R.id.btnCartoons, R.id.btnCartoonSeries,
                R.id.btnAnime, R.id.btnAnimeSeries, R.id.btnUpdates, R.id.btnFullBase};
        Class<?>[] screens = {MoviesActivity.class, SerialsActivity.class, CartoonsActivity.class,
                CartoonsSerialsActivity.class, AnimeActivity.class, AnimeSeriesActivity.class,
                ShowActivity.class, AllBaseActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Takes the intent that this click recorded off the shadow's queue, so the next round
            // reads only its own click's intent.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], started).setup().get();
            assertNotNull(screen.findViewById(R.id.resultContainer));
            assertNotNull(screen.findViewById(R.id.movieNameEditText));
            assertNotNull(screen.findViewById(R.id.searchButton));
        }
    }

    @Test
    public void websiteButtonViewsTheSite() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fabWebsite).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://media-portal.example/73347-apk.html"), started.getData());
    }
}
