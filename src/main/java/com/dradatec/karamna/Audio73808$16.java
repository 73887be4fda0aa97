package com.dradatec.karamna;

final class Audio73808$16
implements HtmlFetchTask.TrackLoadListener {
    final Audio73808 this$0;
    final AudioItem item;
    
    Audio73808$16(Audio73808 activity, AudioItem audioItem) {
        super();
        this.this$0 = activity;
        this.item = audioItem;
    }
    
    @Override
public final void onTrackInfo(TrackMetadata2 trackInfo) {
        Audio73808.showTrackInfo(this.this$0, this.item, trackInfo);
    }
    
    @Override
public final void onError(String msgBytes, int statusCode) {
        // Only these two codes keep the message; all other errors are ignored.
        if ((statusCode == -3) || (statusCode == -1)) {
            this.this$0.lastBadHtml = msgBytes;
        }
    }
}
