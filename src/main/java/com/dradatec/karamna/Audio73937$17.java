package com.dradatec.karamna;

final class Audio73937$17 implements MetadataCallback {
    final Audio73937 this$0;
    final AudioItem val$item;

    Audio73937$17(final Audio73937 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Without metadata the fields are blanked so values from an earlier track are not shown.
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // All track-info fields are set before filling the views, and the dialog is prepared only
        // after that.
        this.this$0.fillTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
