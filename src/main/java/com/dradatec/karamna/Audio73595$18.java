package com.dradatec.karamna;

/**
 * Shows track info with only the item's title and description. Artist, album, year and shoutcast
 * are cleared.
 */
final class Audio73595$18 implements Runnable {
    final Audio73595 this$0;
    final AudioItem val$item;
    
    Audio73595$18(final Audio73595 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.prepareTrackInfo();
        // The reset comes before the fields are filled, unlike the metadata callback in
        // Audio73595$17.
        this.this$0.resetTrackInfoState();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
