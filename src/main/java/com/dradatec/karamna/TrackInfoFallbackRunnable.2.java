/*
 * Fills the activity's track-info fields from the item alone, then refreshes the views and the
 * panel and shows dialog 2, removing dialog 3 first.
 */
package com.dradatec.karamna;

/**
 * Shows the same dialog as the metadata path, with blank artist, album and year.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final AudioActivity owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(AudioActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Clearing runs first, so fields not set below keep their cleared values.
        AudioActivity.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated only after every field is assigned, so they show the blank values set
        // here.
        AudioActivity.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        AudioActivity.refreshTrackInfoPanel(owner);
        owner.showDialog(2);
        // The event label marks this as the error path, which keeps it apart from the metadata
        // path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
