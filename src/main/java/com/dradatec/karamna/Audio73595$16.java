package com.dradatec.karamna;

final class Audio73595$16 implements TrackLoader.TrackLoadListener {
    final Audio73595 this$0;
    final AudioItem val$item;
    
    Audio73595$16(final Audio73595 paramAudio73595, final AudioItem paramAudioItem) {
        this.this$0 = paramAudio73595;
        this.val$item = paramAudioItem;
    }
    
    @Override
    public final void onTrackError(final String src, final int targetIsMedia) {
        // Only codes -3 and -1 record src as lastBadHtml. Other codes are ignored.
        if (targetIsMedia == -3 || targetIsMedia == -1)
            this.this$0.lastBadHtml = src;
    }
    
    @Override
    public final void onTrackLoaded(final TrackMetadata2 metadata) {
        Audio73595.access$3100(this.this$0, this.val$item, metadata);
    }
}
