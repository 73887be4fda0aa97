/*
 * Shows the track-info dialog with only the item's title and description, blanks the other fields,
 * and logs an event labelled for the AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio73934$18 implements Runnable {
    final Audio73934 activity;
    final AudioItem item;

    Audio73934$18(Audio73934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio73934.access$4900(activity);

        // Here access$5100 runs before the fields are filled, whereas the metadata callback calls
        // it after them.
        Audio73934.access$5100(activity);

        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;

        Audio73934.access$4700(activity);

        activity.showingTrackInfo = true;

        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
