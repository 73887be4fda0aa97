/*
 * Fallback task that removes dialog 3 and shows the track-info dialog for one item, then logs the
 * case with the label "Error (AssetFileDescriptor)".
 */
package com.dradatec.karamna;

final class Audio73598$18 implements Runnable {
    final Audio73598 audio;
    final AudioItem item;

    Audio73598$18(Audio73598 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Only the title and description carry item data.
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Same order as the metadata callback: refresh and prepare before showDialog(2).
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
