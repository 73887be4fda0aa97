/*
 * Fills Audio73470's track-info fields from the AudioItem alone, with only title and description
 * set, then shows dialog 2 and logs the AssetFileDescriptor error case to analytics.
 */
package com.dradatec.karamna;

final class TrackInfoErrorRunnable implements Runnable {

    final AudioItem item;
    final Audio73470 audio;

    TrackInfoErrorRunnable(Audio73470 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfoFields();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
