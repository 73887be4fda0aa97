/*
 * Shows the track-info dialog for one AudioItem using only its title and description, clearing the
 * other fields, and logs the event under an AssetFileDescriptor error label.
 */
package com.dradatec.karamna;

final class Audio72237$18 implements Runnable {
    final Audio72237 audio;
    final AudioItem item;

    Audio72237$18(Audio72237 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.rebuildList();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        // The dialog is prepared after the fields and views are updated, so it shows this item's
        // values.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
