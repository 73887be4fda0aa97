package com.dradatec.karamna;

final class Audio73808$18
implements Runnable {
    final Audio73808 this$0;
    final AudioItem item;
    
    Audio73808$18(Audio73808 activity, AudioItem audioItem) {
        super();
        this.this$0 = activity;
        this.item = audioItem;
    }
    
    @Override
public final void run() {
        // Fallback when no metadata can be read. Only the item's title and description are filled
        // in; the other fields are blank.
        this.this$0.removeDialog(3);
        Audio73808.clearTrackInfo(this.this$0);
        Audio73808.prepareTrackInfoDialog(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio73808.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
