/*
 * Checks the rules the playlist jobs rest on. It covers the age of saved playlists and how load
 * requests treat it, expansion of remote M3U and PLS lists, and the id and title an EXPAND job
 * keeps. It also covers parsing of a Shoutcast status page and how AudioService moves through a
 * playlist under each repeat and shuffle mode. Host serves the remote lists and hands out the
 * service. Playback time is moved on by idling the main looper's clock.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules that the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Broadcast and action names of the launcher screen's manager begin with this prefix.
     */
    private static final String PREFIX = "com.dradatec.karamna.Audio72235.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a playlist of asset tracks that cycle through three sample files: track 4 gets 4 % 3
     * + 1 = 2, so sample_2.mp3. Titles run Track 0, Track 1 and so on.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "sample_" + (i % 3 + 1) + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("rules/playlist", "Rules");
        // An empty description array is passed whatever the track count; the result's id and title
        // are rules/playlist and Rules.
        return expander.expand(files, titles, new String[0], types).build();
    }

    @Test
    public void aSavedPlaylistOlderThanTheMaximumAgeIsStaleAndNotLoaded() throws Exception {
        new Playlist.PlaylistLoader(playlist(2)).save(app, "rules.json");
        File file = app.getFileStreamPath("rules.json");
        // Back-dates the saved file by 25 hours, which is 90,000,000 ms; the intent below carries
        // no maximum age, and the file must count as stale under what the manager falls back to.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        app.startService(new Intent(PREFIX + "action.LOAD", null, app, Audio72235_PlaylistManager.class)
                .putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "rules.json"));
        host.waitUntil(() -> received.size() == 1);
        // A stale file arrives as NOT_LOADED with status STALE, not as an error.
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
        assertEquals("STALE", received.get(0).getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS"));

        // The same untouched file loads with the intent createLoadIntent builds, so staleness
        // depends on the request's extras and not only on the file.
        app.startService(Audio72235_PlaylistManager.createLoadIntent(app, "rules.json"));
        // The same receiver records both broadcasts, so the second one sits at index 1.
        host.waitUntil(() -> received.size() == 2);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", received.get(1).getAction());
        assertEquals("Track 1", Audio72235_PlaylistManager.getSharedPlaylist().getItem(1).title);
    }

    @Test
    public void remoteM3uAndPlsPlaylistsExpandIntoTheirEntries() {
        // The M3U list has a titled relative entry, a blank line, a comment and an untitled
        // absolute entry; the blank and comment lines must add no tracks.
        host.serve("/list.m3u", "#EXTM3U\n#EXTINF:120,First Entry\nfirst.mp3\n\n# a comment\nhttp://127.0.0.1:18089/second\n");
        // The PLS list gives a title only for its first file.
        host.serve("/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:18089/one\nTitle1=One\nFile2=http://127.0.0.1:18089/two\n");
        Playlist playlist = new Playlist.PlaylistExpander("rules/remote", "Remote").expand(
                new String[] { "http://127.0.0.1:18089/list.m3u", "http://127.0.0.1:18089/list.pls" },
                new String[] { "M3U list", "PLS list" }, new String[] { "", "" }, new String[] { "m3u", "pls" }).build();
        // Two entries from each list make four tracks; the lists themselves are not kept as
        // tracks.
        assertEquals(4, playlist.size());
        // A relative entry is resolved against the list's own address.
        assertEquals("http://127.0.0.1:18089/first.mp3", playlist.getUri(0));
        assertEquals("First Entry", playlist.getItem(0).title);
        // An entry with no title of its own takes the title given for its list.
        assertEquals("M3U list", playlist.getItem(1).title);
        assertEquals("One", playlist.getItem(2).title);
        assertEquals("http://127.0.0.1:18089/two", playlist.getUri(3));
        assertEquals("PLS list", playlist.getItem(3).title);
        // The untitled PLS entry is typed as a live stream.
        assertTrue(playlist.getItem(3).type.isLiveStream());

        // A list that nothing serves makes build return null rather than an empty playlist.
        assertNull(new Playlist.PlaylistExpander("rules/missing", "Missing").expand(
                new String[] { "http://127.0.0.1:18089/missing.pls" }, new String[] { "" }, new String[] { "" }, new String[] { "pls" }).build());
    }

    @Test
    public void anExpandedPlaylistKeepsTheTitleOfThePlaylistItExpands() throws Exception {
        for (String screen : new String[] { "Audio73630", "Audio73634", "Audio73635", "Audio73636" }) {
            String prefix = "com.dradatec.karamna." + screen + ".PlaylistManager.";
            Class<?> manager = Class.forName("com.dradatec.karamna." + screen + "_PlaylistManager");
            // The getter and setter are private statics of each manager, so they are reached by
            // reflection and invoked with a null target.
            Method setCurrentPlaylist = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
            Method getCurrentPlaylist = manager.getDeclaredMethod("getCurrentPlaylist");
            setCurrentPlaylist.setAccessible(true);
            getCurrentPlaylist.setAccessible(true);
            // An empty playlist with id rules/playlist and title Rules becomes current before
            // expanding.
            setCurrentPlaylist.invoke(null, playlist(0));
            List<Intent> received = new ArrayList<>();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, manager);
            for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
                // Resource names come from the screen and the extra name, so Audio73630 with
                // TRACK_TYPES gives Audio73630_track_types.
                expand.putExtra("com.dradatec.karamna.PlaylistManager.extra." + array + "_RES_ID",
                        app.getResources().getIdentifier(screen + "_track_" + array.replace("TRACK_", "").toLowerCase(), "array", app.getPackageName()));
            }
            app.startService(expand);
            host.waitUntil(() -> received.size() == 1);
            assertEquals(screen, prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
            Playlist expanded = (Playlist) getCurrentPlaylist.invoke(null);
            // After expansion the id and title must still be those of the playlist that was
            // current.
            assertEquals(screen, "rules/playlist", expanded.id);
            assertEquals(screen, "Rules", expanded.title);
            // The cast makes invoke get one null argument instead of a null argument array;
            // clearing keeps this manager's static state out of later tests.
            setCurrentPlaylist.invoke(null, (Object) null);
        }
    }

    @Test
    public void theShoutcastStatusPageGivesListenersBitrateAndSong() {
        // The body holds comma-separated fields: current listeners, online flag, peak, maximum,
        // unique listeners and bitrate, then the song title, which keeps any commas of its own.
        TrackMetadata2 metadata = TrackMetadata2.parse("<html><head><title>x</title></head><body>5,1,20,50,4,96,Song, with a comma</body></html>");
        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(20, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(96, metadata.bitrate);
        assertEquals("Song, with a comma", metadata.getSongTitle());
        // A body without the number fields, or with a non-number where one is due, gives null.
        assertNull(TrackMetadata2.parse("<html><body>Server is down</body></html>"));
        assertNull(TrackMetadata2.parse("<html><body>a,1,2,3,4,5,Song</body></html>"));
    }

    /** Lets the playing track run to its end. */
    private static void finishTrack() {
        // Moves the main looper's clock forward and runs the timed work that falls due, so
        // playback reaches a track's end without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
    }

    @Test
    public void theServiceRepeatsOneTrackWrapsAllTracksAndStopsAtTheEndOtherwise() {
        AudioService service = host.service(AudioService.class);
        Playlist playlist = playlist(3);
        service.setPlaylist(playlist);

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.play(1);
        host.run();
        finishTrack();
        // Under ONE_TRACK a finished track starts again at the same index.
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));
        service.next();
        host.run();
        assertTrue("a user's next leaves a repeated track", playlist.isCurrentIndex(2));

        // The current track is index 2, the last of three, so finishing it must wrap to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(0));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        service.play(2);
        host.run();
        // With repeat off, finishing the last track stops the service.
        finishTrack();
        assertTrue(service.isStopped());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 means no current track, so the manual advance picks the first track of the
        // shuffled order.
        playlist.setCurrentIndex(-1);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        service.play(playlist.getCurrentIndex());
        host.run();
        Set<Integer> played = new HashSet<>();
        // The add assertion fails on any repeated index, so the loop runs at most four times
        // before the test ends.
        while (service.isPlaying()) {
            assertTrue("each track once", played.add(playlist.getCurrentIndex()));
            finishTrack();
        }
        assertEquals(3, played.size());
        // Once every shuffled track has played, no completed-track advance is left.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
    }
}
