/*
 * Shows the same track-info dialog as Audio73632$17, but uses only the item's title and
 * description and blanks every other field. It records the event with the "Error
 * (AssetFileDescriptor)" label, and it calls access$5100 before the fields are set rather than
 * after.
 */
package com.dradatec.karamna;

final class Audio73632$18 implements Runnable {
    final Audio73632 audio;
    final AudioItem item;

    Audio73632$18(Audio73632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio73632.access$4900(audio);
        Audio73632.access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73632.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
