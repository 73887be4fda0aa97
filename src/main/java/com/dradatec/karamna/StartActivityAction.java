package com.dradatec.karamna;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run: the action a screen hands to AdManager.showInterstitial, which runs
 * it once the interstitial is closed.
 */
public class StartActivityAction implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityAction(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
