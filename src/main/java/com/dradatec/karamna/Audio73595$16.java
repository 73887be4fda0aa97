package com.dradatec.karamna;

final class Audio73595$16 implements TrackLoader.TrackLoadListener {
    final Audio73595 this$0;
    final AudioItem val$item;
    
    Audio73595$16(final Audio73595 audio, final AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackError(final String html, final int errorCode) {
        // Only codes -3 and -1 record html as lastBadHtml. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            this.this$0.lastBadHtml = html;
    }
    
    @Override
    public final void onTrackLoaded(final TrackMetadata2 metadata) {
        Audio73595.access$3100(this.this$0, this.val$item, metadata);
    }
}
