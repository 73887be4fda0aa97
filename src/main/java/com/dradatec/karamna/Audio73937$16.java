package com.dradatec.karamna;

final class Audio73937$16 implements TrackInfoLoader.TrackLoadListener {
    final Audio73937 this$0;
    final AudioItem val$item;

    Audio73937$16(final Audio73937 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata2 metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}
