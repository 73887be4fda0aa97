/*
 * Checks that a track info request on the Audio73931 screen survives a rotation. The request is
 * made, the activity is paused, saved, stopped and destroyed, and a new one is built from the
 * saved state. The wait passes only when a showing dialog owned by the new activity holds the
 * fetched description.
 */
package com.dradatec.karamna;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio73931Test {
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
    public void trackInfoOfAnAssetTrackShowsAfterARotation() throws Exception {
        ActivityController<Audio73931> controller = Robolectric.buildActivity(Audio73931.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // The track info entry below uses row 0, so at least one row must be loaded.
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);

        // The track-info entry of the first row's menu, then a rotation while the info is fetched.
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        controller.get().onContextItemSelected(trackInfo);
        Bundle state = new Bundle();
        // This order follows a configuration change, and the bundle carries what the new instance
        // restores.
        controller.pause().saveInstanceState(state).stop().destroy();
        // postCreate and resume are held back so the dialog can be shown between start and
        // postCreate.
        ActivityController<Audio73931> rotated = Robolectric.buildActivity(Audio73931.class).create(state).start();
        // Android shows the open progress dialog again on the restore, before the playlist is back.
        rotated.get().showDialog(3);
        rotated.postCreate(state).resume();

        host.waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView description = dialog != null ? dialog.findViewById(R.id.description_text) : null;
            // The owner check rules out a dialog left on the destroyed instance; the text check
            // proves the fetched info reached it.
            return description != null && dialog.isShowing() && dialog.getOwnerActivity() == rotated.get()
                    && "Calls from the spice stalls".equals(description.getText().toString());
        });
    }
}
