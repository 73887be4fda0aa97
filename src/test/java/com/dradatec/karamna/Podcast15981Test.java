/*
 * Runs the Podcast15981 screen and its episode screen under Robolectric against a feed and audio
 * files that Host serves, then checks listing, saving, refresh, download, streaming, seeking, the
 * playback notification, the settings and feed parsing. Each test gets a fresh Host in setUp and
 * closes it in tearDown. openScreen and openEpisode drive the screens the way taps would: they
 * build the activity, wait through host.waitUntil for its background work, and lay the list out so
 * its rows exist as children. Services are fetched with host.service only after a screen has
 * started them.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.ListPreference;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The podcast screen Podcast15981: its feed, its episodes and their screen, and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast15981Test {
    /**
     * These must match the enclosure URLs in the served feed, because tests compare them with
     * service.getCurrentItem().uri and pass them to the cache's path and progress lookups.
     */
    private static final String EPISODE_1 = "http://127.0.0.1:18089/podcast15981_episode_1.mp3";
    private static final String EPISODE_2 = "http://127.0.0.1:18089/podcast15981_episode_2.mp3";
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host per test keeps served content changed by one test, such as a feed served as
        // null, out of the next.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Waits for exactly two adapter items, the feed's two enclosures. The explicit measure and
     * layout are needed because RecyclerView creates row views only during layout, so getChildAt
     * would return null without them. 1000 by 2000 pixels is tall enough for both rows.
     */
    private Podcast15981 openScreen() throws Exception {
        Podcast15981 screen = Robolectric.buildActivity(Podcast15981.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return screen;
    }

    /**
     * The click only records the intent in the shadow, so the episode activity is built from that
     * intent here, and host.run lets its pending work run before the caller reads the screen.
     */
    private Podcast15981_Episode openEpisode(Podcast15981 screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Podcast15981_Episode episode = Robolectric.buildActivity(Podcast15981_Episode.class, intent).setup().get();
        host.run();
        return episode;
    }

    /**
     * Throws if the id is missing or not a TextView, which fails the calling test at that point.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Looked up each time: a menu built again has new items. */
    private static MenuItem refreshItem(Podcast15981 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void listsTheFeedsEpisodesSavesThemAndRefreshLoadsThemAgain() throws Exception {
        // Rows show the feed's date string unchanged, unlike the episode screen's relative date.
        Podcast15981 screen = openScreen();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("The Old Bridge", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Tue, 27 May 2025 09:00:00 +0200", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_date)).getText().toString());
        // The playlist is saved to the app's private files asynchronously, after the list appears.
        host.waitUntil(() -> screen.getFileStreamPath("Podcast15981_playlist.json").exists());

        // Refresh builds new item objects even when the feed is unchanged, so the reload is
        // detected by comparing object identity rather than content.
        AudioItem before = ((PlaylistAdapter) list.getAdapter()).getItem(0);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner, the refresh item's action view, is expanded as soon as the item is clicked,
        // before any fetch completes.
        assertTrue(refreshItem(screen).isActionViewExpanded());
        host.waitUntil(() -> ((PlaylistAdapter) list.getAdapter()).getItem(0) != before && !refreshItem(screen).isActionViewExpanded());
        assertEquals(EPISODE_1, ((PlaylistAdapter) list.getAdapter()).getItem(0).uri);
    }

    @Test
    public void tappedEpisodeDownloadsFirstWhenTheDefaultPlayModeSaysSoThenPlaysTheDownload() throws Exception {
        // Downloads are written to external storage, so it has to be reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast15981 screen = openScreen();
        // commit writes synchronously, so the episode screen opened next already reads DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast15981_Episode episode = openEpisode(screen, 1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);

        // With DOWNLOAD as the mode, the first tap only fetches the file and the second tap plays
        // the local copy, which is why isStreaming is false.
        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        assertTrue(new File(cache.getFilePath(EPISODE_2)).exists());
        assertFalse(service.isPlaying());

        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> service.isPlaying());
        assertEquals(EPISODE_2, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
    }

    @Test
    public void episodeScreenShowsTheEpisodeAndItsPlayButtonStreamsIt() throws Exception {
        Podcast15981_Episode episode = openEpisode(openScreen(), 0);
        assertEquals("The Old Bridge", text(episode, R.id.title_text));
        assertEquals("How the old bridge over the river was built.", text(episode, R.id.description_text));
        // Row 0 is the first of the feed's two episodes.
        assertEquals("1 of 2", text(episode, R.id.track_text));
        // 125 seconds, the duration parsed for item 0 in the feed test, is 2 minutes and 5
        // seconds.
        assertEquals("2:05", text(episode, R.id.time_total));
        // The date the parser read is shown relative to now, not as the feed gives it.
        assertNotEquals("", text(episode, R.id.date_text));
        assertNotEquals("Tue, 03 Jun 2025 09:00:00 GMT", text(episode, R.id.date_text));

        episode.findViewById(R.id.play).performClick();
        AudioService service = host.service(AudioService.class);
        // Both conditions are needed because the screen swaps play for pause only after the
        // service reports that it is playing.
        host.waitUntil(() -> service.isPlaying() && episode.findViewById(R.id.pause).isShown());
        assertEquals(EPISODE_1, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        // A seek in the service moves the screen's bar and time, and the episode keeps the position.
        service.seekTo(65000);
        // Progress is in milliseconds, so 65000 ms is 65 seconds, shown as 1:05.
        host.waitUntil(() -> ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() == 65000
                && "1:05".equals(text(episode, R.id.time_current)));
        assertEquals(65000, host.service(AudioCacheService.class).getProgress(EPISODE_1));

        // The notification opens the episode screen at the playing episode.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        // The PendingIntent starts the activity from the application context, so the intent is
        // read from the application's shadow and not from the screen's.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Podcast15981_Episode opened = Robolectric.buildActivity(Podcast15981_Episode.class, open).setup().get();
        assertEquals("The Old Bridge", text(opened, R.id.title_text));
        assertEquals("1 of 2", text(opened, R.id.track_text));
    }

    @Test
    public void optionsMenuOpensTheSettingsWhoseDefaultPlayModeIsTheOneReturned() throws Exception {
        Podcast15981 screen = openScreen();
        // The settings are started from the options menu, and the next started intent is checked
        // to be PodcastPreferences.
        shadowOf(screen).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        // The preference fragment is the one placed in podcast_pref_content.
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // With no stored value in the fresh preferences, the default play mode is STREAM.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(settings));

        // What the list's dialog does when "Download first" is picked.
        if (playMode.callChangeListener("DOWNLOAD")) {
            // setValue persists the choice only if the change listener accepted it, which mirrors
            // the dialog's order.
            playMode.setValue("DOWNLOAD");
        }
        // Read through the list screen's context, the same default shared preferences now give
        // DOWNLOAD.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        // The summary follows the chosen entry's label.
        assertEquals("Download first", playMode.getSummary().toString());
    }

    @Test
    public void feedGivesAnEpisodeForEachItemWithAnEnclosureWithItsDateAndLength() {
        // No activity is involved: expand fetches the single served feed and build returns the
        // Playlist directly, so no wait is needed.
        Playlist feed = new Playlist.PlaylistExpander("feed", "").expand(new String[] { "http://127.0.0.1:18089/podcast15981.rss" },
                new String[] { "" }, new String[] { "" }, new String[] { "podcast" }).build();
        assertEquals("Karamna Talks", feed.title);
        assertEquals("Karamna Town Hall", feed.author);
        // The third item has no enclosure, so no episode.
        assertEquals(2, feed.size());
        assertEquals(EPISODE_2, feed.getItem(1).uri);
        assertEquals("Market Day", feed.getItem(1).title);
        // The parser turns the feed's date strings into epoch milliseconds, and items keep the
        // feed's order.
        assertEquals(1748941200000L, DateParser.parse(feed.getItem(0).date).getTime());
        assertEquals(1748329200000L, DateParser.parse(feed.getItem(1).date).getTime());
        assertEquals(125, feed.getItem(0).duration);
        // Item 1 has no length in the feed, so its duration is 0.
        assertEquals(0, feed.getItem(1).duration);
        // Text that is not a date gives null rather than throwing.
        assertNull(DateParser.parse("next Tuesday"));
    }

    @Test
    public void unreachableFeedLeavesTheListEmptyAndEndsTheRefresh() throws Exception {
        // Serving null for the feed path makes the fetch fail, which the screen records as
        // ERROR_EXPANDING.
        host.serve("/podcast15981.rss", null);
        Podcast15981 screen = Robolectric.buildActivity(Podcast15981.class).setup().get();
        // The spinner starts only when no saved list is found, so it is off at first as well: the wait
        // is for it to be off once the expansion has failed.
        host.waitUntil(() -> Podcast15981_PlaylistManager.getStatus(screen) == PlaylistStatus.ERROR_EXPANDING
                && !refreshItem(screen).isActionViewExpanded());
        // On failure no adapter is ever set, and nothing is written to disk.
        assertNull(((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter());
        assertFalse(screen.getFileStreamPath("Podcast15981_playlist.json").exists());
    }

    @Test
    public void aDownloadedEpisodeCanBeDeletedFromItsMenu() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Podcast15981 screen = openScreen();
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast15981_Episode episode = openEpisode(screen, 1);
        episode.findViewById(R.id.play).performClick();
        host.waitUntil(() -> "Downloaded".equals(text(episode, R.id.status_text)));
        File file = new File(host.service(AudioCacheService.class).getFilePath(EPISODE_2));
        assertTrue(file.exists());

        // The options menu is rebuilt after the download, and host.run lets the rebuild happen
        // before the delete item is checked.
        episode.invalidateOptionsMenu();
        host.run();
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        // clickMenuItem returns the menu handler's result, so true means the delete item was
        // handled.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        host.waitUntil(() -> "Deleted".equals(text(episode, R.id.status_text)));
        // Deletion removes the cached file itself, not just the status text.
        assertFalse(file.exists());
    }
}
