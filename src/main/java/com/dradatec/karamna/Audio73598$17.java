package com.dradatec.karamna;

final class Audio73598$17 implements MetadataListener {
    final /* synthetic */ Audio73598 this$0;
    final /* synthetic */ AudioItem val$thisAudioItem;

    Audio73598$17(Audio73598 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$thisAudioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Dialog 3 is removed first. The info fields are then reset and refilled before dialog 2
        // is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$thisAudioItem.title;
        // Null metadata leaves artist, album and year as empty strings, never null.
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$thisAudioItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        // Prepared only after every field is set and refreshed.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
