/*
 * Checks that a saved playlist file that breaks off mid-JSON makes the playlist manager broadcast
 * a load failure with an ERROR_LOADING status and leaves nothing marked as loading or expanding.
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

@RunWith(RobolectricTestRunner.class)
public class Audio73470Test {
    /**
     * The action namespace of the manager's broadcasts; both outcome actions are built from it.
     */
    private static final String PREFIX = "com.dradatec.karamna.Audio73470.PlaylistManager.";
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
    public void aSavedPlaylistThatFailsToParseIsALoadError() throws Exception {
        // An unterminated array makes the parse fail partway, rather than the file simply being
        // absent.
        try (FileOutputStream out = app.openFileOutput("cut.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        List<Intent> received = new ArrayList<>();
        // Both outcomes are listened for, so a wrong one arrives and fails the assert instead of
        // timing out.
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        // A filter must hold every category an intent carries, so this keeps broadcasts that carry
        // the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Local broadcasts run when Host.run idles the main looper, so the list only grows
                // on the test thread.
                received.add(intent);
            }
        }, filter);

        app.startService(Audio73470_PlaylistManager.createLoadIntent(app, "cut.json"));
        // Exactly one broadcast is expected; a second would not be seen by this wait.
        host.waitUntil(() -> received.size() == 1);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", received.get(0).getAction());
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra("com.dradatec.karamna.PlaylistManager.extra.STATUS"));
        // A failed load must also clear the busy state.
        assertFalse(Audio73470_PlaylistManager.isLoadingOrExpanding(app));
    }
}
