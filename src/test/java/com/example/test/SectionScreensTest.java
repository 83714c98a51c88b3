/*
 * Runs every section screen, opened by its start-screen button, against a local ListApiServer that
 * answers GET /list from a fixed catalogue and serves posters. Each test starts the server on port
 * 443 with the app's token and registers Picasso's provider, then stops the server afterwards.
 * Tests wait by polling the main looper through waitFor and compare rows with the texts in TITLES:
 * opening lists, posters, a tapped row's link, searches, an early search, toasts for blank and
 * unmatched names, and errors for a refused token and a stopped server.
 */
package com.example.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import listapi.ListApiServer;

/** The section screens against the list API's stand-in (stubs/), opened from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SectionScreensTest {

    /** Each title of stubs/catalogue.json: its row text and its player link. */
    private static final Map<String, String[]> TITLES = new HashMap<>();

    /** The titles with no poster: none given, or null (these have an empty country or genre too). */
    private static final Set<String> NO_POSTER = Set.of("Брат 2", "Breaking Bad", "Братец медвежонок",
            "Gravity Falls", "Унесённые призраками", "Тетрадь смерти", "Top Gear", "Top Gear America");

    static {
        // The last argument is the path appended to the player address, so it must match what the
        // catalogue gives each title.
        title("Брат 2", "2000", "Боевик", "Неизвестно", "film/1");
        title("The Matrix", "1999", "Фантастика", "США", "film/2");
        title("Бригада", "2002", "Криминал", "Россия", "serial/3");
        title("Breaking Bad", "2008", "Неизвестно", "США", "serial/4");
        title("Братец медвежонок", "2003", "Семейный", "Неизвестно", "cartoon/5");
        title("Шрек", "2001", "Комедия", "США", "cartoon/6");
        title("Смешарики", "2004", "Детский", "Россия", "serial/7");
        title("Gravity Falls", "2012", "Неизвестно", "США", "serial/8");
        title("Унесённые призраками", "2001", "Фэнтези", "Неизвестно", "film/9");
        title("Akira", "1988", "Фантастика", "Япония", "film/10");
        title("Naruto", "2002", "Приключения", "Япония", "serial/11");
        title("Тетрадь смерти", "2006", "Неизвестно", "Япония", "serial/12");
        // Its genre is a string, not an object.
        title("Поле чудес", "1990", "Неизвестно", "Россия", "show/13");
        title("Top Gear", "2002", "Развлекательное", "Великобритания", "show/14");
        title("Top Gear America", "2010", "Развлекательное", "Неизвестно", "show/15");
    }

    /** A section's button, its opening list, a search and what that finds. */
    private record Section(int button, String[] opening, String search, String[] found) {
    }

    /**
     * Searches mix letter case ("БРАТ", "bad", "Смерти") to show that matching ignores case, and
     * the full base's "брат" finds both "Брат 2" and "Братец медвежонок", showing that it matches
     * a part of the name across every type.
     */
    private static final Section[] SECTIONS = {
        new Section(R.id.btnMovies, names("Брат 2", "The Matrix"), "БРАТ", names("Брат 2")),
        new Section(R.id.btnSerials, names("Бригада", "Breaking Bad"), "bad", names("Breaking Bad")),
        new Section(R.id.btnCartoons, names("Братец медвежонок", "Шрек"), "брат", names("Братец медвежонок")),
        new Section(R.id.btnCartoonSeries, names("Смешарики", "Gravity Falls"), "falls", names("Gravity Falls")),
        new Section(R.id.btnAnime, names("Унесённые призраками", "Akira"), "призрак", names("Унесённые призраками")),
        new Section(R.id.btnAnimeSeries, names("Naruto", "Тетрадь смерти"), "Смерти", names("Тетрадь смерти")),
        new Section(R.id.btnUpdates, names("Поле чудес", "Top Gear", "Top Gear America"), "top gear",
                names("Top Gear", "Top Gear America")),
        new Section(R.id.btnFullBase, names("Брат 2", "The Matrix", "Бригада", "Breaking Bad", "Братец медвежонок",
                "Шрек", "Смешарики", "Gravity Falls", "Унесённые призраками", "Akira", "Naruto", "Тетрадь смерти",
                "Поле чудес", "Top Gear", "Top Gear America"), "брат", names("Брат 2", "Братец медвежонок")),
    };

    private static void title(String name, String year, String genre, String country, String player) {
        TITLES.put(name, new String[] {"Название: " + name + "\nГод: " + year + "\nЖанр: " + genre
                + "\nСтрана: " + country, "https://player.example/" + player});
    }

    private ListApiServer api;

    @Before
    public void startApi() throws Exception {
        // The server compares the request's token parameter with this one and answers 401 on a
        // mismatch, so passing APP_TOKEN lets the app's requests through.
        api = new ListApiServer(443, ListApiServer.APP_TOKEN);
        api.start();
        // The host's part: Picasso.get() takes its context from this provider.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.example.test.com.squareup.picasso");
    }

    @After
    public void stopApi() {
        // The refused-token test stops the server itself and sets the field to null, so it is not
        // stopped twice.
        if (api != null) {
            api.stop();
        }
    }

    @Test
    public void eachSectionListsSearchesAndOpensItsTitles() {
        for (Section section : SECTIONS) {
            check(section.button(), section.opening(), section.search(), section.found());
        }
    }

    @Test
    public void aSearchBeforeTheOpeningListArrivesShowsOnlyWhatItFinds() throws InterruptedException {
        // The search is clicked right after setup, with no idling in between, so the opening
        // request is still pending.
        for (Section section : SECTIONS) {
            Activity screen = open(section.button());
            ((EditText) screen.findViewById(R.id.movieNameEditText)).setText(section.search());
            screen.findViewById(R.id.searchButton).performClick();
            LinearLayout rows = screen.findViewById(R.id.resultContainer);
            assertRows(rows, section.found());
            // Time for the opening list's answer, had it not been dropped, to add its rows.
            for (int i = 0; i < 10; i++) {
                // A real sleep gives the other thread's answer time to arrive, and idle then runs
                // whatever it posted to the main looper.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertRows(rows, section.found());
        }
        // Nor did it show an error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void check(int button, String[] opening, String search, String[] found) {
        Activity screen = open(button);
        LinearLayout rows = screen.findViewById(R.id.resultContainer);
        assertRows(rows, opening);
        // Posters arrive through Picasso from the stand-in; a title with none keeps an empty image.
        waitFor(() -> {
            for (int i = 0; i < opening.length; i++) {
                if (!NO_POSTER.contains(opening[i]) && poster(rows, i).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
        // This check means something only after the wait above, when the other posters have had
        // time to load.
        for (int i = 0; i < opening.length; i++) {
            if (NO_POSTER.contains(opening[i])) {
                assertNull(poster(rows, i).getDrawable());
            }
        }

        // Children alternate between a title's row and its button, so child 1 is the first title's
        // button and the link must be opening[0]'s.
        rows.getChildAt(1).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        String link = view.getData().toString();
        assertTrue(link, link.matches(Pattern.quote(TITLES.get(opening[0])[1]) + "\\?host=[\\w.-]+"));

        ((EditText) screen.findViewById(R.id.movieNameEditText)).setText(search);
        screen.findViewById(R.id.searchButton).performClick();
        assertRows(rows, found);
    }

    @Test
    public void blankAndUnmatchedSearchesShowTheirToasts() {
        Activity screen = open(R.id.btnMovies);
        LinearLayout rows = screen.findViewById(R.id.resultContainer);
        assertRows(rows, names("Брат 2", "The Matrix"));

        EditText name = screen.findViewById(R.id.movieNameEditText);
        name.setText("   ");
        screen.findViewById(R.id.searchButton).performClick();
        assertEquals("Введите название фильма", ShadowToast.getTextOfLatestToast());
        // Nothing was asked for: the rows stay.
        assertEquals(4, rows.getChildCount());

        name.setText("Нет такого");
        screen.findViewById(R.id.searchButton).performClick();
        waitFor(() -> "Ничего не найдено".equals(ShadowToast.getTextOfLatestToast()));
        // An unmatched search clears the old rows instead of keeping them.
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void refusedTokenAndUnreachableServerShowTheirErrors() throws Exception {
        // A server that expects another token answers the app with 401, whose reason phrase
        // "Unauthorized" appears in the toast.
        api.stop();
        api = new ListApiServer(443, "another token");
        api.start();
        Activity screen = open(R.id.btnSerials);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Ошибка сервера: Unauthorized", ShadowToast.getTextOfLatestToast());

        api.stop();
        // Left stopped, so the next request cannot connect.
        api = null;
        ((EditText) screen.findViewById(R.id.movieNameEditText)).setText("Бригада");
        screen.findViewById(R.id.searchButton).performClick();
        // Only the prefix is checked, because the rest of the text depends on the connection
        // failure.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Ошибка сети: "));
    }

    /**
     * A fresh start screen for each call, with the target class loaded from the intent's
     * component, so the screen is created as the click asked for.
     */
    private static Activity open(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // Turns a class name that cannot be loaded into a test failure.
            throw new AssertionError(e);
        }
    }

    /** Waits for the rows of these titles, in order: each a poster and its text, then its button. */
    private static void assertRows(LinearLayout rows, String[] names) {
        // Each title adds two children, so three titles mean waiting for 6. The count must match
        // exactly, so rows left from an earlier list or a late answer fail the test.
        waitFor(() -> rows.getChildCount() == 2 * names.length);
        for (int i = 0; i < names.length; i++) {
            LinearLayout row = (LinearLayout) rows.getChildAt(2 * i);
            // The text is the row's second child; its first child is the poster.
            assertEquals(TITLES.get(names[i])[0], ((TextView) row.getChildAt(1)).getText().toString());
            assertEquals("Открыть фильм", ((TextView) rows.getChildAt(2 * i + 1)).getText().toString());
        }
    }

    private static ImageView poster(LinearLayout rows, int index) {
        ImageView poster = (ImageView) ((LinearLayout) rows.getChildAt(2 * index)).getChildAt(0);
        assertNotNull(poster);
        return poster;
    }

    /**
     * Varargs shorthand that returns the arguments as an array, for the expected lists.
     */
    private static String[] names(String... names) {
        return names;
    }

    private static void waitFor(BooleanSupplier done) {
        // The deadline is 15 seconds of wall-clock time, while each round advances the main looper
        // by 100 ms of its own clock and runs what falls due. A condition that is already true
        // returns at once without any check of the deadline.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
