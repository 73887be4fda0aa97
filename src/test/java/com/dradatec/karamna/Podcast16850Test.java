/*
 * Runs the Podcast16850 screen and its episode screen under Robolectric as a user would, against a
 * feed and audio files that Host serves. openScreen returns the ActivityController rather than the
 * activity, so a test can destroy one screen and start another to check what the saved playlist
 * brings back. The two text helpers read a row view or an activity's decor view, and status texts
 * are compared with the app's string resources. Host is created per test and closed after it.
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
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/** The jobs of the podcast screen Podcast16850 and its episode screen, each as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast16850Test {
    /**
     * The served path of the feed, used both to serve null and to serve an edited copy of the
     * resource file.
     */
    private static final String FEED = "/podcast16850.rss";
    private static final String EPISODE_1 = "http://127.0.0.1:18089/podcast16850_episode_1.mp3";
    private static final String EPISODE_2 = "http://127.0.0.1:18089/podcast16850_episode_2.mp3";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private static RecyclerView list(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * The caller passes the item count to wait for. Layout at 1080 by 4000 pixels creates all the
     * rows so getChildAt can reach them.
     */
    private ActivityController<Podcast16850> openScreen(int episodes) throws Exception {
        ActivityController<Podcast16850> controller = Robolectric.buildActivity(Podcast16850.class).setup();
        RecyclerView list = list(controller.get());
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == episodes);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return controller;
    }

    /**
     * The click records the started intent, and the episode activity is built from it. host.run
     * lets pending work finish before assertions.
     */
    private Podcast16850_Episode openEpisode(Podcast16850 screen, int row) {
        list(screen).getChildAt(row).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Podcast16850_Episode episode = Robolectric.buildActivity(Podcast16850_Episode.class, intent).setup().get();
        host.run();
        return episode;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searching the decor view reaches any view in the window, such as the toolbar.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static MenuItem refreshItem(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void loadsTheFeedListsAndSavesItsEpisodesAndRefreshLoadsItAgain() throws Exception {
        ActivityController<Podcast16850> controller = openScreen(2);
        Podcast16850 first = controller.get();
        assertEquals("The Night Ferry", text(list(first).getChildAt(0), R.id.list_item_title));
        assertEquals("Mon, 26 May 2025 18:30:00 +0200", text(list(first).getChildAt(1), R.id.list_item_date));
        File saved = first.getFileStreamPath("Podcast16850_playlist.json");
        // Waiting for the file matters because the second start below depends on it.
        host.waitUntil(saved::exists);
        // The first screen is fully torn down so the next start is a new instance that must read
        // the saved file.
        controller.pause().stop().destroy();

        // The next start lists the saved episodes without the feed.
        host.serve(FEED, null);
        Podcast16850 screen = openScreen(2).get();
        // With the feed served as null, this title can come only from the saved playlist.
        assertEquals("Nets and Knots", ((PlaylistAdapter) list(screen).getAdapter()).getItem(1).title);

        // The edited copy keeps every other part of the resource feed, so only the first title
        // shows that a new fetch happened.
        host.serve(FEED, new String(Files.readAllBytes(new File("src/test/resources/server" + FEED).toPath()), "UTF-8")
                .replace("The Night Ferry", "The Morning Ferry"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refreshItem(screen).isActionViewExpanded());
        RecyclerView list = list(screen);
        // The wait covers both the new title and the spinner collapsing once the refresh is done.
        host.waitUntil(() -> "The Morning Ferry".equals(((PlaylistAdapter) list.getAdapter()).getItem(0).title)
                && !refreshItem(screen).isActionViewExpanded());
        // The refreshed list is also written back over the same saved file.
        host.waitUntil(() -> new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("The Morning Ferry"));
    }

    @Test
    public void aTappedEpisodeDownloadsFirstWhenTheDefaultPlayModeSaysSoThenPlaysTheDownload() throws Exception {
        Podcast16850 screen = openScreen(2).get();
        // commit is synchronous, so the episode screen reads DOWNLOAD when it opens.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast16850_Episode episode = openEpisode(screen, 1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);

        // In DOWNLOAD mode the first tap only downloads, leaving the service idle; the second tap
        // plays the local file.
        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> episode.getString(R.string.status_downloaded).equals(text(episode, R.id.status_text)));
        assertTrue(new File(cache.getFilePath(EPISODE_2)).exists());
        assertFalse(service.isPlaying());

        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> service.isPlaying());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
    }

    @Test
    public void theEpisodeScreenShowsTheEpisodeAndItsControlsFollowThePlayer() throws Exception {
        Podcast16850_Episode episode = openEpisode(openScreen(2).get(), 0);
        assertEquals("The Night Ferry", text(episode, R.id.title_text));
        assertEquals("On board the last ferry across the bay.", text(episode, R.id.description_text));
        assertEquals("1 of 2", text(episode, R.id.track_text));
        // The first episode lasts 100 seconds, that is 1 minute 40 seconds.
        assertEquals("1:40", text(episode, R.id.time_total));
        // The date is shown relative to now, not as the feed gives it.
        assertNotEquals("", text(episode, R.id.date_text));
        assertNotEquals("Mon, 02 Jun 2025 18:30:00 GMT", text(episode, R.id.date_text));
        // Before playback the play button is shown and the pause button hidden; playback swaps
        // them.
        assertTrue(episode.findViewById(R.id.play).isShown());
        assertFalse(episode.findViewById(R.id.pause).isShown());

        AudioService service = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> service.isPlaying() && episode.findViewById(R.id.pause).isShown());
        assertFalse(episode.findViewById(R.id.play).isShown());

        // A seek in the service moves the screen's bar and time, and the episode keeps the position.
        service.seekTo(65000);
        // The seek is 65000 ms, that is 65 seconds, shown as 1:05.
        host.waitUntil(() -> ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() == 65000
                && "1:05".equals(text(episode, R.id.time_current)));
        // The cache records the position under the episode's URI.
        assertEquals(65000, host.service(AudioCacheService.class).getProgress(EPISODE_1));

        episode.findViewById(R.id.pause).performClick();
        // Pausing must reach the service, restore the play button and set the paused status text.
        host.waitUntil(() -> service.isPaused() && episode.findViewById(R.id.play).isShown()
                && episode.getString(R.string.status_paused).equals(text(episode, R.id.status_text)));
    }

    @Test
    public void anUnreachableFeedLeavesTheListEmptyAndEndsTheRefresh() throws Exception {
        // The null feed makes the first fetch fail, and no saved file exists yet.
        host.serve(FEED, null);
        Podcast16850 screen = Robolectric.buildActivity(Podcast16850.class).setup().get();
        // The spinner starts only when no saved list is found, so it is off at first as well: the wait
        // is for it to be off once the expansion has failed.
        host.waitUntil(() -> Podcast16850_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING
                && !refreshItem(screen).isActionViewExpanded());
        // A failed expansion sets no adapter and saves nothing.
        assertNull(list(screen).getAdapter());
        assertFalse(screen.getFileStreamPath("Podcast16850_playlist.json").exists());
    }
}
