/*
 * Callback that fills the activity's track info fields from a metadata result and then shows the
 * track info. The title and description always come from the audio item. Once the fields are set,
 * it refreshes the view, marks the track info as showing and opens dialog 2 after removing dialog
 * 3. It then sends an analytics event.
 */
package com.dradatec.karamna;

final class Audio74383$17 implements MetadataCallback {
    private final Audio74383 audio;
    private final AudioItem item;

    Audio74383$17(Audio74383 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
            }

    @Override
    public final void onMetadata(TrackMetadata result) {
        this.audio.removeDialog(3);
            Audio74383.clearTrackInfoDialog(this.audio);

            this.audio.trackInfoTitle = this.item.title;

            // A null result still shows the dialog, with blank artist, album and year beside the
            // item's title and description.
            if (result != null) {
                // Use the metadata result for the dialog
                    this.audio.trackInfoArtist = result.artist;
                    this.audio.trackInfoAlbum = result.album;
                    this.audio.trackInfoYear = result.year;
            }
            else {
                    this.audio.trackInfoArtist = "";
                    this.audio.trackInfoAlbum = "";
                    this.audio.trackInfoYear = "";
            }

            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;

            Audio74383.refreshTrackInfoView(this.audio);
            this.audio.showingTrackInfo = true;
            Audio74383.updateTrackInfoState(this.audio);
            this.audio.showDialog(2);

            Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
