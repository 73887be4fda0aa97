/*
 * Fills the activity's track-info fields for an AudioItem once its metadata arrives, then shows
 * dialog 2; missing metadata leaves artist, album and year empty.
 */
package com.dradatec.karamna;

final class Audio73935$17 implements TrackMetadataListener {
    final Audio73935 audio;
    final AudioItem item;

    Audio73935$17(Audio73935 activity, AudioItem audioItem) {
        audio = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio73935.access$4900(audio);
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
        // The shoutcast field is cleared in both cases, and title and description come from the
        // item rather than the metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio73935.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio73935.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
