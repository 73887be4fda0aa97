/*
 * Drives the launcher screen and the playback service under Robolectric, checking that the launch
 * intent opens Audio72235, that its list shows three rows, and that a tap and the pause button
 * reach the service. A fresh Host is built in setUp and closed in tearDown, so services, the local
 * broadcast manager and the cache singletons do not carry over between tests. Each step waits
 * through Host.waitUntil, which delivers started-service intents and main-thread messages until
 * its condition holds or a minute passes.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio72235Test {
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
    public void launcherListsTracksAndPlaysTheTappedOne() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dradatec.karamna");
        assertEquals(Audio72235.class.getName(), launch.getComponent().getClassName());
        Audio72235 activity = Robolectric.buildActivity(Audio72235.class, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter is filled asynchronously; a count other than exactly three never ends the
        // wait and fails after a minute.
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // RecyclerView adds child views only during layout, so without these two calls getChildAt
        // would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Morning Song", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_title)).getText().toString());
        assertEquals("Karamna Radio Live", ((TextView) list.getChildAt(2).findViewById(R.id.list_item_title)).getText().toString());

        list.getChildAt(1).performClick();
        // Host already created this service in its constructor, so this returns the instance that
        // receives the click's intents.
        AudioService service = host.service(AudioService.class);
        host.waitUntil(() -> service.isPlaying());
        assertEquals("Evening Song", service.getCurrentItem().title);
        assertEquals("Evening Song", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        activity.findViewById(R.id.pause).performClick();
        host.waitUntil(() -> service.isPaused());
        assertTrue(activity.findViewById(R.id.play).isShown());
    }

    @Test
    public void m3uEntryPlaysTheExpandedPlaylist() throws Exception {
        // A play of the third entry, the M3U playlist, waits for the screen's playlist, as a
        // download's autoplay intent does; the screen then expands it from its resources.
        AudioService service = host.service(AudioService.class);
        // startService only records the intent under Robolectric; Host.run delivers it during the
        // later wait, after the activity has been set up.
        RuntimeEnvironment.getApplication().startService(new Intent(AudioService.ACTION_PLAY, null, RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Audio72235.PLAYLIST_ID)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        Robolectric.buildActivity(Audio72235.class).setup();
        host.waitUntil(() -> service.isPlaying());
        // Passing means index 2 resolved to the stream that the M3U entry lists, served on Host's
        // port.
        assertEquals("http://127.0.0.1:18089/live", service.getCurrentItem().uri);
    }
}
