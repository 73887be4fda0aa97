/*
 * Shows track info for one audio item when no metadata is available. Only the title and
 * description come from the item, and every other field is blanked. It then shows the holo dialog
 * and dialog 2 and records an analytics event with an error label.
 */
package com.dradatec.karamna;

final class Audio73639$18 implements Runnable {
    final Audio73639 audio;
    final AudioItem item;

    Audio73639$18(Audio73639 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideHoloDialog();
        this.audio.raiseAboutCross();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showHoloDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
