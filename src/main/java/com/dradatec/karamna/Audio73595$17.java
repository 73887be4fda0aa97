package com.dradatec.karamna;

final class Audio73595$17 implements MetadataCallback {
    final Audio73595 this$0;
    final AudioItem val$item;
    
    Audio73595$17(final Audio73595 paramAudio73595, final AudioItem paramAudioItem) {
        this.this$0 = paramAudio73595;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.this$0.removeDialog(3);
        this.this$0.prepareTrackInfo();
        final Audio73595 this$0 = this.this$0;
        final String trackInfoTitle = this.val$item.title;
        this$0.trackInfoTitle = trackInfoTitle;
        // Without metadata, artist, album and year are set to empty so values from an earlier
        // track are not shown.
        if (metadata != null) {
            final Audio73595 this$2 = this.this$0;
            final String trackInfoArtist = metadata.artist;
            this$2.trackInfoArtist = trackInfoArtist;
            final Audio73595 this$3 = this.this$0;
            final String trackInfoAlbum = metadata.album;
            this$3.trackInfoAlbum = trackInfoAlbum;
            final Audio73595 this$4 = this.this$0;
            final String trackInfoYear = metadata.year;
            this$4.trackInfoYear = trackInfoYear;
        }
        else {
            final Audio73595 this$5 = this.this$0;
            final String trackInfoArtist2 = "";
            this$5.trackInfoArtist = trackInfoArtist2;
            final Audio73595 this$6 = this.this$0;
            final String trackInfoAlbum2 = "";
            this$6.trackInfoAlbum = trackInfoAlbum2;
            final Audio73595 this$7 = this.this$0;
            final String trackInfoYear2 = "";
            this$7.trackInfoYear = trackInfoYear2;
        }
        final Audio73595 this$8 = this.this$0;
        // The shoutcast field is always cleared on this path.
        final String trackInfoShoutcast = "";
        this$8.trackInfoShoutcast = trackInfoShoutcast;
        final Audio73595 this$9 = this.this$0;
        final String trackInfoDescription = this.val$item.description;
        this$9.trackInfoDescription = trackInfoDescription;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // The state is reset after the views are updated here, whereas the Runnable in
        // Audio73595$18 resets before filling the fields.
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
