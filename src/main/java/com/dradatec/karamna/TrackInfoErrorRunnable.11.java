/*
 * Takes the same steps as ShowTrackInfoCallback but without metadata: artist, album and year are
 * blanked, the item's title and description are kept, and the dialog is shown with an
 * error-labelled analytics event.
 */
package com.dradatec.karamna;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio74390 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio74390 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackExtras();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
