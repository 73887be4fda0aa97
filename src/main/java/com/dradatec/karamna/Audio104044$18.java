/*
 * Shows the track-info dialog with only the item's title and description and every other field
 * emptied, then logs the Show Track Info event with the label "Error (AssetFileDescriptor)".
 */
package com.dradatec.karamna;

final class Audio104044$18 implements Runnable {
    final Audio104044 audio;
    final AudioItem item;

    Audio104044$18(Audio104044 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoFields();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist="";
        audio.trackInfoAlbum="";
        audio.trackInfoYear="";
        audio.trackInfoShoutcast="";
        audio.trackInfoDescription=item.description;
        audio.refreshTrackInfoViews();

        // showingTrackInfo is set before the dialog is prepared and shown, the same order the
        // metadata callback uses.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
