/*
 * Does the same display steps as the metadata callback but with no metadata: only title and
 * description come from the item, the other fields are blanked, and the analytics label marks the
 * error path.
 */
package com.dradatec.karamna;

final class Audio74378$18 implements Runnable {
    final Audio74378 outer;
    final AudioItem item;
    Audio74378$18(Audio74378 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.setupRecyclerAdapter();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfo();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
