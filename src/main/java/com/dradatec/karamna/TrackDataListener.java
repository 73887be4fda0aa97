/*
 * Passes loaded track data to the activity, and on a load error keeps the returned HTML on the
 * activity for status codes -3 and -1 only.
 */
package com.dradatec.karamna;

final class TrackDataListener implements TrackInfoLoader.LoadListener {

    final AudioActivity owner;
    final AudioItem item;

    TrackDataListener(AudioActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackData data) {
        AudioActivity.applyTrackData(owner, item, data);
    }

    @Override
    public final void onLoadError(String html, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            // For any other status code the HTML is dropped.
            owner.lastInvalidHtml = html;
        }
    }
}
