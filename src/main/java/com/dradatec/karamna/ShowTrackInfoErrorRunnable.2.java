/*
 * Runnable that removes dialog 3, calls two Audio73638 helpers, fills the activity's track-info
 * fields from the item alone and shows dialog 2, logging an AssetFileDescriptor error event.
 */
package com.dradatec.karamna;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio73638 activity;
    final AudioItem item;

    ShowTrackInfoErrorRunnable(Audio73638 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio73638.access$4900(activity);
        Audio73638.access$5100(activity);
        activity.trackInfoTitle = item.title;
        // No metadata is available on this path, so artist, album, year and comment are cleared
        // rather than left from an earlier track.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio73638.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
