/*
 * Fallback Runnable that shows the same track-info dialog as the metadata callback would with no
 * metadata: title and description come from the item, every other field is blanked, and the
 * analytics event is labelled as an AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio74485$18 implements Runnable {
    private final Audio74485 audio;
    private final AudioItem item;

    Audio74485$18(Audio74485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio74485.clearTrackInfoState(this.audio);
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio74485.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio74485.updateTrackInfoDisplay(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
