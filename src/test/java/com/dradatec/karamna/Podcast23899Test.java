/*
 * Runs the Podcast23899 screen and its episode screen under Robolectric against feed and audio
 * files that Host serves. open stores the ActivityController in a field so a test can destroy the
 * screen and open it again to check that a saved playlist under a day old is listed without a
 * fetch, while an explicit refresh does fetch. The episode tests cover what the episode screen
 * shows, download-then-play in DOWNLOAD mode, and seeking; another test serves a null feed and
 * uses a listener to confirm that the spinner did show before ending.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;

/** The jobs of the podcast screen Podcast23899 and its episode screen, run as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class Podcast23899Test {
    /**
     * The path Host serves the feed under, replaced by edited or null content in some tests.
     */
    private static final String FEED = "/podcast23899.rss";
    private static final String EPISODE_2 = "http://127.0.0.1:18089/podcast23899_episode_2.mp3";
    private Host host;
    /**
     * Holds the controller of the latest open, so a test can tear that screen down.
     */
    private ActivityController<Podcast23899> controller;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits for the feed's two episodes, then lays the list out at 1080 by 4000 pixels so its row
     * views exist.
     */
    private Podcast23899 open() throws Exception {
        controller = Robolectric.buildActivity(Podcast23899.class).setup();
        Podcast23899 screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return screen;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text view inside the row at the given child position of the laid-out list.
     */
    private static String row(Podcast23899 screen, int position, int id) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private Podcast23899_Episode openEpisode(Podcast23899 screen, int position) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Fails early if the row's tap starts anything other than the episode screen.
        assertEquals(Podcast23899_Episode.class.getName(), intent.getComponent().getClassName());
        Podcast23899_Episode episode = Robolectric.buildActivity(Podcast23899_Episode.class, intent).setup().get();
        host.run();
        return episode;
    }

    @Test
    public void listsTheFeedsEpisodesSavesThemLoadsTheSavedOnesNextTimeAndRefreshFetchesTheFeedAgain() throws Exception {
        Podcast23899 screen = open();
        assertEquals("The Ferryman", row(screen, 0, R.id.list_item_title));
        assertEquals("Mon, 26 May 2025 18:30:00 GMT", row(screen, 1, R.id.list_item_date));
        File saved = screen.getFileStreamPath("Podcast23899_playlist.json");
        // Waiting for the title in the content, not only for the file, ensures the write has
        // finished.
        host.waitUntil(() -> saved.exists() && new String(Files.readAllBytes(saved.toPath())).contains("The Ferryman"));
        controller.pause().stop().destroy();

        // The feed changes; the saved episodes, less than a day old, are listed without fetching it.
        String feed = new String(Files.readAllBytes(new File(getClass().getResource("/server" + FEED).toURI()).toPath()));
        // Only the feed changes, and the saved copy still holds the old title.
        host.serve(FEED, feed.replace("The Ferryman", "The Last Ferry"));
        Podcast23899 again = open();
        // The old title shows that the saved list was used and the changed feed was not fetched.
        assertEquals("The Ferryman", row(again, 0, R.id.list_item_title));

        // The handler is called directly with a RoboMenuItem that carries only the refresh id.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        RecyclerView list = again.findViewById(R.id.recycler);
        host.waitUntil(() -> "The Last Ferry".equals(((PlaylistAdapter) list.getAdapter()).getItem(0).title));
        // The refreshed list replaces the saved file's content.
        host.waitUntil(() -> new String(Files.readAllBytes(saved.toPath())).contains("The Last Ferry"));
    }

    @Test
    public void episodeScreenShowsTheTappedEpisodeWithItsPlayControls() throws Exception {
        Podcast23899_Episode episode = openEpisode(open(), 0);
        assertEquals("The Ferryman", text(episode, R.id.title_text));
        assertEquals("The last ferryman remembers the crossings.", text(episode, R.id.description_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        // The first episode lasts 190 seconds, that is 3 minutes 10 seconds.
        assertEquals("3:10", text(episode, R.id.time_total));
        // The feed's date is shown relative to now.
        assertNotEquals("", text(episode, R.id.date_text));
        assertNotEquals("Mon, 02 Jun 2025 18:30:00 GMT", text(episode, R.id.date_text));
        // Before any playback the play button is shown and the pause button hidden.
        assertTrue(episode.findViewById(R.id.play).isShown());
        assertFalse(episode.findViewById(R.id.pause).isShown());
    }

    @Test
    public void tappedEpisodeDownloadsFirstWhenTheDefaultPlayModeSaysSoThenPlaysTheDownload() throws Exception {
        Podcast23899 screen = open();
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast23899_Episode episode = openEpisode(screen, 1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);

        // In DOWNLOAD mode the first tap fetches the file without playing it, and the second tap
        // plays the local copy.
        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(new File(cache.getFilePath(EPISODE_2)).exists());
        assertFalse(service.isPlaying());

        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> service.isPlaying());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());

        // A seek in the service moves the screen's bar and time, and the episode keeps the position.
        service.seekTo(65000);
        // 65000 ms is 65 seconds, shown as 1:05.
        host.waitUntil(() -> ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() == 65000
                && "1:05".equals(text(episode, R.id.time_current)));
        // The position is kept for the downloaded episode's URI as well.
        assertEquals(65000, cache.getProgress(EPISODE_2));
    }

    @Test
    public void unreachableFeedLeavesTheListEmptyAndEndsTheRefresh() throws Exception {
        host.serve(FEED, null);
        Podcast23899 screen = Robolectric.buildActivity(Podcast23899.class).setup().get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // A one-element array lets the anonymous listener set a flag that the test reads
        // afterwards.
        boolean[] refreshing = { false };
        // The listener is added only after setup, so the flag shows that the spinner expanded
        // after the screen started and not during setup.
        refresh.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                refreshing[0] = true;
                // Returning true lets the action view expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the action view collapse, which the wait below needs.
                return true;
            }
        });
        host.waitUntil(() -> Podcast23899_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING
                && !refresh.isActionViewExpanded());
        assertTrue(refreshing[0]);
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
        assertFalse(screen.getFileStreamPath("Podcast23899_playlist.json").exists());
    }
}
