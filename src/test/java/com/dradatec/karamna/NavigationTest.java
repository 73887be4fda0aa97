/*
 * Walks the launcher's navigation drawer. The launcher screen is checked as it is. Each later
 * entry is clicked, its started intent is checked against the class named in activity_000_classes,
 * and that class is built from the intent. A screen with a recycler list must fill it; then a tap
 * on its first row, or on play in the episode screen the tap opens, must make AudioService play
 * that row's item. Screens opened in one round are paused and stopped before the next round.
 */
package com.dradatec.karamna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens every screen of activity_000_classes from the launcher's navigation list; a screen with
 * a track list must list its tracks and play the first one tapped (through its episode screen
 * when the tap opens one).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private Host host;
    /**
     * Controllers of the screens opened in the current round; the launcher is never added, so it
     * stays resumed across rounds.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void everyScreenOpensFromTheNavigationListAndPlaysItsFirstTrack() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dradatec.karamna");
        Activity launcher = Robolectric.buildActivity(Audio72235.class, launch).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        ListView navigation = launcher.findViewById(R.id.drawer_list);
        // The drawer must list exactly one entry per class in the array, in the same order.
        assertEquals(classes.length, navigation.getCount());
        for (int i = 0; i < classes.length; i++) {
            Activity screen = launcher;
            // Entry 0 is the launcher itself, so it is checked without a click.
            if (i > 0) {
                shadowOf(navigation).performItemClick(i);
                Intent started = shadowOf(launcher).getNextStartedActivity();
                assertNotNull(classes[i], started);
                assertEquals(classes[i], started.getComponent().getClassName());
                screen = opened(Robolectric.buildActivity(Class.forName(classes[i]).asSubclass(Activity.class), started));
            }
            RecyclerView list = screen.findViewById(R.id.recycler);
            if (list == null) {
                continue;
            }
            // The list may fill in after setup, so the test waits for a non-empty adapter.
            host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            // Robolectric does no layout on its own; without measure and layout the list has no
            // child views and getChildAt(0) would be null.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 4000);
            list.getChildAt(0).performClick();
            // A podcast's row opens its episode screen, whose play button plays the episode.
            Intent episode = shadowOf(screen).getNextStartedActivity();
            if (episode != null) {
                Activity episodeScreen = opened(Robolectric.buildActivity(Class.forName(episode.getComponent().getClassName()).asSubclass(Activity.class), episode));
                host.run();
                episodeScreen.findViewById(R.id.play).performClick();
            }
            AudioService service = host.service(AudioService.class);
            AudioItem first = ((PlaylistAdapter) list.getAdapter()).getItem(0);
            // The == comparison means the service must hold the very item object the adapter
            // shows, not an equal copy.
            host.waitUntil(() -> service.isPlaying() && service.getCurrentItem() == first);
            assertTrue(classes[i], service.getPlaylist().isCurrentIndex(0));
            // As on a device, a screen left for the next one is paused and stopped.
            for (ActivityController<? extends Activity> left : open) {
                left.pause().stop();
            }
            open.clear();
        }
    }

    private Activity opened(ActivityController<? extends Activity> controller) {
        open.add(controller);
        return controller.setup().get();
    }
}
