/*
 * Runnable holding one audio item that shows the track-info dialog with only the item's title and
 * description, leaving the other fields blank.
 */
package com.dradatec.karamna;

final class Audio73627$18 implements Runnable {

    final Audio73627 outer;
    final AudioItem item;

    Audio73627$18 (final Audio73627 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    } // ctor

    // Shows the track info without metadata after the metadata could not be read.
    @Override
    public final void run() {

        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoFields();

        // The flag is set before the dialog is prepared and shown, the same order the metadata
        // path uses.
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();

        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");

    } // run

}
