/*
 * Listener built for one AudioItem: once metadata arrives it closes dialog 3, calls the access
 * helpers on Audio74384, and fills its trackInfo fields from the item and the metadata before
 * setting showingTrackInfo and showing dialog 2, then logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio74384$17 implements TrackMetadataListener {

    final Audio74384 audio;

    final AudioItem item;


    Audio74384$17(Audio74384 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata metadata) {
        audio.removeDialog(3);

        Audio74384.access$4900(audio);
        audio.trackInfoTitle = item.title;

        // A null metadata still shows dialog 2, with artist, album and year left blank.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            // empty string parameters:
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Always blank on this path, whether or not metadata arrived.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        Audio74384.access$4700(audio);

        audio.showingTrackInfo = true;

        Audio74384.access$5100(audio);

        audio.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }


}
