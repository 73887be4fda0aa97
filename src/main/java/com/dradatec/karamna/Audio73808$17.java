/*
 * Callback that removes dialog 3, fills the activity's track-info fields for one audio item and
 * shows dialog 2. Title and description come from the item, while artist, album and year come from
 * the metadata or are blank when it is null.
 */
package com.dradatec.karamna;

final class Audio73808$17
implements MetadataCallback {
    final Audio73808 audio;
    final AudioItem item;
    
    Audio73808$17(Audio73808 activity, AudioItem audioItem) {
        super();
        this.audio = activity;
        this.item = audioItem;
    }
    
    @Override
public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio73808.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Media metadata gives no value for this field, so it is cleared.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // All fields are assigned before the views are updated and before the dialog is prepared
        // and shown.
        Audio73808.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio73808.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
