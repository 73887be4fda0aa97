/*
 * Shows track info built from the AudioItem alone, with artist, album, year and shoutcast emptied,
 * and logs the event under an error label.
 */
package com.dradatec.karamna;

final class Audio73935$18 implements Runnable {
    final Audio73935 audio;
    final AudioItem item;
    
    Audio73935$18(Audio73935 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }
    
    @Override
    public final void  run() {
        audio.removeDialog(3);
        Audio73935.access$4900(audio);
        Audio73935.access$5100(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73935.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The same dialog 2 as the metadata path is shown; the analytics label marks this as the
        // error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
