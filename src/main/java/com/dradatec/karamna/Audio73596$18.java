/*
 * Shows the track-info dialog with only the item's title and description and every other field
 * blank. It follows the same steps as the null-metadata path of Audio73596$17 but logs a different
 * analytics label.
 */
package com.dradatec.karamna;

final class Audio73596$18 implements Runnable {
    final Audio73596 audio;
    final AudioItem item;

    Audio73596$18(Audio73596 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio73596.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73596.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio73596.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
