package com.dradatec.karamna;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service. The app's screens ask it for banners and interstitials; no ad
 * network is reached. A banner request leaves the ad layout empty and hidden, so the screen's
 * content takes its place; an interstitial request shows nothing and goes straight on.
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

    /**
     * Shows an interstitial before a screen goes on to another, then runs the screen's action:
     * no interstitial is shown, so the action runs at once.
     */
    public static void showInterstitial(Activity activity, Runnable afterAd) {
        afterAd.run();
    }

    /** Asks for fresh ads when a screen comes back; there are none to refresh. */
    public static void refresh() {
    }

    public static void release(Context context) {
    }
}
