/*
 * When metadata arrives, this callback removes dialog 3, fills the activity's track fields from
 * the item and the metadata, marks track info as showing and opens dialog 2, then records an
 * analytics event. Null metadata still opens the dialog, with empty artist, album and year.
 */
package com.dradatec.karamna;

final class Audio72919$17 implements MetadataCallback {

    final Audio72919 audio;
    final AudioItem item;

    Audio72919$17(Audio72919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio72919.access$4900(audio);
        audio.trackTitle = item.title;
        if (metadata != null) {
            audio.trackArtist = metadata.artist;
            audio.trackAlbum = metadata.album;
            audio.trackYear = metadata.year;
        }
        else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        // The shoutcast field is cleared on every path, because the metadata here supplies no
        // value for it.
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio72919.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio72919.access$5100(audio);
        audio.showDialog(2);
        Analytics.sendEvent("Audio","Show Track Info","MediaMetadata");
    }
}
