package com.dradatec.karamna;

final class Audio73937$18 implements Runnable {
    final Audio73937 audio;
    final AudioItem item;

    Audio73937$18(final Audio73937 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fallback that shows only title and description; as in the metadata path, the dialog is
        // prepared after the fields are set.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.fillTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        // The event label separates this path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
