/*
 * Runnable for one AudioItem that shows dialog 2 for it with only the item's title and description
 * filled and the other trackInfo fields blank, after closing dialog 3 and calling the access
 * helpers.
 */
package com.dradatec.karamna;

final class Audio74384$18 implements Runnable {

    final Audio74384 audio;

    final AudioItem item;


    Audio74384$18(Audio74384 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio74384.access$4900(audio);
        Audio74384.access$5100(audio);
        // trackInfo... variables are set before the dialog is shown:
        audio.trackInfoTitle = item.title;
        // blank artist, album and year:
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio74384.access$4700(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // The event label sets this path apart from the MediaMetadata label sent by Audio74384$17.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
