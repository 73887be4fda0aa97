/*
 * Checks that the AutoPlayTrack extra starts playback only once. The screen is opened with
 * AutoPlayTrack 0, the test waits until the service plays, and then pauses it through the screen's
 * button. After a recreate, which keeps the same intent and its extra, the service must stay
 * paused.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio133923Test {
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
    public void theAutoplayTrackIsNotPlayedAgainWhenTheScreenIsRecreated() throws Exception {
        // Extra value 0 asks the screen to start playing row 0 as soon as it opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Audio133923.class).putExtra("AutoPlayTrack", 0);
        ActivityController<Audio133923> controller = Robolectric.buildActivity(Audio133923.class, intent).setup();
        AudioService service = host.service(AudioService.class);
        host.waitUntil(() -> service.isPlaying());
        controller.get().findViewById(R.id.pause).performClick();
        host.waitUntil(() -> service.isPaused());

        // recreate() builds a new activity instance from the same intent, so the AutoPlayTrack
        // extra is still there.
        controller.recreate();
        Audio133923 recreated = controller.get();
        RecyclerView list = recreated.findViewById(R.id.recycler);
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // host.run() lets any work the recreated screen started go ahead before the final check.
        host.run();
        // If the extra were handled again, the service would be playing and this would fail.
        assertTrue(service.isPaused());
    }
}
