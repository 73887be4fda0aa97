package com.dradatec.karamna;

final class Audio73937$18 implements Runnable {
    final Audio73937 this$0;
    final AudioItem val$item;

    Audio73937$18(final Audio73937 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Fallback that shows only title and description; here the dialog is prepared before the
        // fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoViews();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.fillTrackInfoFields();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        // The event label separates this path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
