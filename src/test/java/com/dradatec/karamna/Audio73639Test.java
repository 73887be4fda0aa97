/*
 * Checks that cancelling a download from the Audio73639 screen's context menu stops it while it
 * runs and leaves no cached file. Host serves the remote track slowly, so the DOWNLOADING state
 * can be seen before the cancel arrives. Context items are fed to onContextItemSelected by group
 * and row position, each followed by Host.run to deliver the service intents it starts.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertFalse;

import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/** The downloads of the Audio73639 screen, picked from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio73639Test {
    /**
     * The cache service's state and file path are both looked up by this URL.
     */
    private static final String REMOTE_TRACK = "http://127.0.0.1:18089/audio73639.mp3";
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private Host host;
    private Audio73639 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void selectContextItem(int position, int group) {
        // The row position goes in as the item id; the group picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Delivers the service intents and main-thread messages the selection queued.
        host.run();
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Thirty kilobytes take three seconds, so the download still runs when the cancel comes.
        host.serve("/audio73639.mp3", "x".repeat(30 * 1024));
        host.slow("/audio73639.mp3");
        activity = Robolectric.buildActivity(Audio73639.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // More than one row is needed, since both selections use row 1.
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        AudioCacheService cache = host.service(AudioCacheService.class);
        selectContextItem(1, CONTEXT_MENU_GROUP_DOWNLOAD);
        // The cancel is sent only once the download has been seen running, so it hits a transfer
        // in progress.
        host.waitUntil(() -> cache.getState(REMOTE_TRACK) == CacheItem.CacheState.DOWNLOADING);
        selectContextItem(1, CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD);
        host.waitUntil(() -> cache.getState(REMOTE_TRACK) == CacheItem.CacheState.CANCELLED);
        // Any partly written file at the cache path must be gone after the cancel.
        assertFalse(new File(AudioCacheMap.createFilePath(REMOTE_TRACK)).exists());
    }
}
