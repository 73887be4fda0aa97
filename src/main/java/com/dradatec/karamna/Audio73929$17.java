/*
 * A metadata callback that closes dialog 3 and fills the outer object's track info fields from the
 * item's title and description and from the optional metadata. It then refreshes the views, marks
 * track info as showing, prepares and shows dialog 2, and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73929$17 implements MetadataCallback {
    final Audio73929 outer;
    final AudioItem item;

    Audio73929$17(Audio73929 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);

        Audio73929.clearTrackInfo(this.outer);
        String value = this.item.title;
        this.outer.trackInfoTitle = value;
        // Null metadata leaves artist, album and year as empty strings, so only the title and
        // description appear.
        if (metadata != null) {
            String artist = metadata.artist;
            this.outer.trackInfoArtist = artist;
            value = metadata.album;
            this.outer.trackInfoAlbum = value;
            value = metadata.year;
            this.outer.trackInfoYear = value;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        this.outer.trackInfoShoutcast = "";
        value = this.item.description;
        this.outer.trackInfoDescription = value;
        Audio73929.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio73929.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
        // The "MediaMetadata" label separates this path from the error fallback that shows the
        // same dialog.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
