package com.dradatec.karamna;

final class Audio73808$17
implements MetadataCallback {
    final Audio73808 this$0;
    final AudioItem item;
    
    Audio73808$17(Audio73808 activity, AudioItem audioItem) {
        super();
        this.this$0 = activity;
        this.item = audioItem;
    }
    
    @Override
public final void onMetadata(TrackMetadata TrackInfo) {
        // The dialog with id 3 is removed before dialog 2 is shown. Without metadata, artist,
        // album and year are blank.
        this.this$0.removeDialog(3);
        Audio73808.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        if (TrackInfo != null) {
            this.this$0.trackInfoArtist = TrackInfo.artist;
            this.this$0.trackInfoAlbum = TrackInfo.album;
            this.this$0.trackInfoYear = TrackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, whatever the metadata holds.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio73808.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio73808.prepareTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
