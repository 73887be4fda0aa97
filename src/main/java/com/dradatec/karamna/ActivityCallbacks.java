package com.dradatec.karamna;

/**
 * What a screen takes part in, beyond its own controls.
 */
public interface ActivityCallbacks {
    /** The screen is given the theme's colours through AndromoActivity.applyThemeColor. */
    interface ColorListener {
    }

    /** The screen shows the AudioService's playback errors itself, from its ERROR broadcast. */
    interface PlaybackErrorListener {
    }
}
