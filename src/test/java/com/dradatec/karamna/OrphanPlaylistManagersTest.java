/*
 * Drives the playlist manager services of six screens. A one-track playlist is saved once. Each
 * manager is then started with its LOAD action and that file, and a local receiver filtered on
 * that manager's own action prefix must record PLAYLIST_LOADED as its first broadcast. A second
 * test feeds one manager a truncated file. It expects a NOT_LOADED broadcast with status
 * ERROR_LOADING, the same status stored, and the manager no longer busy.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers whose screens are not in the app answer a load intent with their broadcast. */
@RunWith(RobolectricTestRunner.class)
public class OrphanPlaylistManagersTest {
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

    @Test
    public void eachLoadsASavedPlaylist() throws Exception {
        String[] screens = { "Audio73719", "Audio73940", "Audio74378", "Audio74384", "Audio74485", "Audio74486" };
        // One asset track with an empty description is enough for a load to succeed.
        Playlist playlist = new Playlist.PlaylistExpander("orphan/playlist", "Orphan")
                .expand(new String[] { "sample_1.mp3" }, new String[] { "Morning Song" }, new String[] { "" }, new String[] { "asset" }).build();
        new Playlist.PlaylistLoader(playlist).save(app, "orphan.json");
        for (String screen : screens) {
            // Action names are built from the screen, so Audio74378 gives
            // com.dradatec.karamna.Audio74378.PlaylistManager.broadcast.PLAYLIST_LOADED.
            String prefix = "com.dradatec.karamna." + screen + ".PlaylistManager.";
            List<Intent> received = new ArrayList<>();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers from earlier rounds stay registered, but their filters name other
            // prefixes, so each round's list gets only its own manager's broadcasts.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter);
            // An explicit intent that also has an action: the class picks the manager and the
            // action picks the job.
            app.startService(new Intent(prefix + "action.LOAD", null, app, Class.forName("com.dradatec.karamna." + screen + "_PlaylistManager"))
                    .putExtra("com.dradatec.karamna.PlaylistManager.extra.FILENAME", "orphan.json")
                    .putExtra("com.dradatec.karamna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
            // A broadcast of any of the three actions ends the wait; the assertion then says which
            // one it had to be.
            host.waitUntil(() -> received.size() == 1);
            assertEquals(screen, prefix + "broadcast.PLAYLIST_LOADED", received.get(0).getAction());
        }
    }

    @Test
    public void aSavedPlaylistThatFailsToParseIsALoadErrorNotACancel() throws Exception {
        try (FileOutputStream out = app.openFileOutput("cut.json", Context.MODE_PRIVATE)) {
            // The JSON stops inside the tracks array, so the file opens but cannot be parsed.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        String prefix = "com.dradatec.karamna.Audio73719.PlaylistManager.";
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        app.startService(Audio73719_PlaylistManager.loadIntent(app, "cut.json"));
        host.waitUntil(() -> received.size() == 1);
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
        // The status travels on the broadcast as the enum's name and is also stored where
        // readStatus reads it.
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio73719_PlaylistManager.readStatus(app));
        // The failed load must not leave the manager marked as busy.
        assertFalse(Audio73719_PlaylistManager.isBusyLoading(app));
    }
}
