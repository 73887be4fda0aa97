package com.dradatec.karamna;

final class Audio73598$18 implements Runnable {
    final /* synthetic */ Audio73598 this$0;
    final /* synthetic */ AudioItem val$thisAudioItem;

    Audio73598$18(Audio73598 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$thisAudioItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Unlike the metadata path, the dialog is prepared here before the fields are filled. Only
        // the title and description carry item data.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$thisAudioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$thisAudioItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
