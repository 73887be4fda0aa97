/*
 * Passes loaded track data to outer.handleTrackData along with the item, and records the failed
 * URL in outer.loadError only for error codes -3 and -1; any other error code is ignored.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements TrackInfoLoader.LoadListener {
    final Audio74390 outer;
    final AudioItem item;

    TrackInfoLoadListener(Audio74390 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDataLoaded(TrackData data) {
        outer.handleTrackData(item, data);
    }

    @Override
    public final void onLoadError(String url, int error) {
        if ((error == -3) || (error == -1)) {
            outer.loadError = url;
        }
    }
}
