/*
 * Shows track info for one item using only its title and description, with artist, album, year and
 * Shoutcast left empty. It then logs an analytics event naming the AssetFileDescriptor error as
 * the source.
 */
package com.dradatec.karamna;

final class Audio73595$18 implements Runnable {
    final Audio73595 audio;
    final AudioItem item;
    
    Audio73595$18(final Audio73595 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.prepareTrackInfo();
        // The reset comes before the fields are filled.
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views refresh after all fields are set, so dialog 2 opens with the empty values.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
