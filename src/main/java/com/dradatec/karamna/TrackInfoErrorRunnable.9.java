/*
 * Runs when a track's metadata cannot be read: it closes dialog 3, fills the activity's track info
 * from the item's own title and description with blank artist, album, year and shoutcast fields,
 * saves it, and shows dialog 2. It then logs an analytics event naming the error path.
 */
package com.dradatec.karamna;

final class TrackInfoErrorRunnable implements Runnable {
    private final Audio73723 activity;
    private final AudioItem item;

    TrackInfoErrorRunnable(Audio73723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.checkTrackInfoCache();
        activity.resetTrackInfoLoading();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.saveTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
