/*
 * Fallback that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty. It follows the same order as the metadata callback (remove dialog 3,
 * clear, fill, refresh the views, prepare, show) and logs an analytics event labelled as an error.
 */
package com.dradatec.karamna;

final class Audio73600$18 implements Runnable {
    final Audio73600 audio;
    final AudioItem item;

    Audio73600$18(Audio73600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio73600.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73600.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio73600.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
