/*
 * Runnable that shows track info without metadata. It takes the title and description from the
 * item and sets the other fields to empty strings, otherwise following the same steps as the
 * metadata callback, with an analytics label that marks this error path.
 */
package com.dradatec.karamna;

final class Audio74380$18 implements Runnable {
    final Audio74380 outer;
    final AudioItem item;
    Audio74380$18(Audio74380 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
