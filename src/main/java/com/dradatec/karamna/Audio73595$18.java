package com.dradatec.karamna;

/**
 * Shows track info with only the item's title and description. Artist, album, year and shoutcast
 * are cleared.
 */
final class Audio73595$18 implements Runnable {
    final Audio73595 this$0;
    final AudioItem val$item;
    
    Audio73595$18(final Audio73595 paramAudio73595, final AudioItem paramAudioItem) {
        this.this$0 = paramAudio73595;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.prepareTrackInfo();
        // The reset comes before the fields are filled, unlike the metadata callback in
        // Audio73595$17.
        this.this$0.resetTrackInfoState();
        final Audio73595 this$0 = this.this$0;
        final String trackInfoTitle = this.val$item.title;
        this$0.trackInfoTitle = trackInfoTitle;
        final Audio73595 this$2 = this.this$0;
        final String trackInfoArtist = "";
        this$2.trackInfoArtist = trackInfoArtist;
        final Audio73595 this$3 = this.this$0;
        final String trackInfoAlbum = "";
        this$3.trackInfoAlbum = trackInfoAlbum;
        final Audio73595 this$4 = this.this$0;
        final String trackInfoYear = "";
        this$4.trackInfoYear = trackInfoYear;
        final Audio73595 this$5 = this.this$0;
        final String trackInfoShoutcast = "";
        this$5.trackInfoShoutcast = trackInfoShoutcast;
        final Audio73595 this$6 = this.this$0;
        final String trackInfoDescription = this.val$item.description;
        this$6.trackInfoDescription = trackInfoDescription;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
