package com.dradatec.karamna;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. The app's screens ask it for banners; no ad network is reached.
 * A banner request leaves the ad layout empty and hidden, so the screen's content takes its place.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Asks for fresh ads when a screen comes back; there are none to refresh. */
    public static void refresh() {
    }

    public static void release(Context context) {
    }
}
