/*
 * Fallback that shows the track-info dialog for one AudioItem with only title and description and
 * logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73931$18 implements Runnable { 
    final Audio73931 audio;
    final AudioItem item;
    Audio73931$18(Audio73931 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // Dialog 3: buffering
        audio.removeDialog(3);
        audio.initiateTrackInfo();
        audio.trackInfoTitle =  item.title;
        // Artist, album, year and shoutcast are set to empty strings, so the dialog shows no
        // values from an earlier track.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = ""; 
        audio.trackInfoDescription = item.description;
        audio.initiateShoutcast();
        audio.showingTrackInfo = true;
        audio.initiateDialog();
        // Dialog 2: track info
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info","Error (AssetFileDescriptor)");
    }
}
