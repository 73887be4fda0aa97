/*
 * Starts the app's launcher activity under Robolectric and prints what the first screen shows: its
 * title, the title and description of each laid-out track row, and each entry of the navigation
 * drawer. Host is created in the test and closed in a finally block, because the class has no
 * setup or teardown methods.
 */
package com.dradatec.karamna;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, by its MAIN/LAUNCHER intent, and prints what the first
 * screen shows: its title, the rows of its track list and the navigation entries. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            // The launch intent comes from the package manager, so whichever activity the manifest
            // marks as the launcher is used.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dradatec.karamna");
            // asSubclass makes the cast to an Activity class checked, and the intent is passed so
            // the activity starts as if launched.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Waits for at least one item, because the launcher screen's number of tracks is not
            // fixed here.
            host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            list.measure(0, 0);
            // Layout is what creates the row views. The loop below reads only the laid-out
            // children, which can be fewer than the adapter's items.
            list.layout(0, 0, 1080, 4000);
            System.out.println("Screen: " + activity.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  track " + (i + 1) + ": " + text(list.getChildAt(i), R.id.list_item_title) + " - " + text(list.getChildAt(i), R.id.list_item_description));
            }
            ListView navigation = activity.findViewById(R.id.drawer_list);
            System.out.println("Navigation:");
            // Each drawer entry is printed through its toString.
            for (int i = 0; i < navigation.getCount(); i++) {
                System.out.println("  " + navigation.getItemAtPosition(i));
            }
        } finally {
            host.close();
        }
    }

    /**
     * Gives an empty string when a row has no view with that id, so rows without a description
     * still print.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }
}
