/*
 * Callback that fills the Audio73600 track-info fields for one AudioItem and shows dialog 2. It
 * first removes dialog 3 and clears the old info. The title and description always come from the
 * item and shoutcast is always emptied; with null metadata, artist, album and year become empty
 * strings. After the views are refreshed and the dialog is prepared, an analytics event records
 * the metadata source.
 */
package com.dradatec.karamna;

final class Audio73600$17 implements MetadataCallback {
    final Audio73600 audio;
    final AudioItem item;

    Audio73600$17(Audio73600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio73600.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73600.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio73600.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
