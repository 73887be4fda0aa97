/*
 * Shows dialog 2 for one item with only its title and description, after removing dialog 3 and
 * finishing the pending track-info request. The metadata fields are cleared, and an analytics
 * event tagged as an AssetFileDescriptor error is logged.
 */
package com.dradatec.karamna;

final class Audio_Runnable_1 implements Runnable {
    private final Audio73939 audio;
    private final AudioItem item;

    Audio_Runnable_1(Audio73939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run () {
        audio.removeDialog (3);
        audio.cancelTrackInfoDialog ();
        audio.finishTrackInfoRequest ();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog ();
        audio.showingTrackInfo = true;
        audio.showDialog (2);
        AnalyticsTracker.trackEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
