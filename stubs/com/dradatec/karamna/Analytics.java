package com.dradatec.karamna;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the analytics service. Events and screens are written to the log under the tag
 * "Analytics" instead of being sent anywhere.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void prepare(Context context) {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }

    public static void trackScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void stopTracking(Context context) {
    }
}
