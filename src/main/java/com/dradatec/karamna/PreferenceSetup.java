package com.dradatec.karamna;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Prepares the podcast settings: a setting never changed reads as its default in podcast_prefs.
 */
final class PreferenceSetup {
    private PreferenceSetup() {
    }

    static void setup(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getActivity(), R.xml.podcast_prefs, false);
    }
}
