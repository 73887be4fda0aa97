/*
 * Callback that fills the activity's track-info fields once metadata loads, using empty artist,
 * album and year when the metadata is null, and then shows the info dialog and logs an analytics
 * event.
 */
package com.dradatec.karamna;

final class Audio73596$17 implements MetadataCallback {
    final Audio73596 audio;
    final AudioItem item;

    Audio73596$17(Audio73596 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio73596.clearTrackInfo(audio);
        // Title and description always come from the item, not from the metadata.
        audio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73596.updateTrackInfoViews(audio);
        // The flag is set before prepareTrackInfoDialog, which runs before showDialog.
        audio.showingTrackInfo = true;
        Audio73596.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
