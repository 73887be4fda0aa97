package com.dradatec.karamna;

/**
 * Shows the track-info dialog for the item captured when the lookup started.
 */
final class Audio73598$16 implements TrackInfoLoader.LoadListener {
    final /* synthetic */ Audio73598 this$0;
    final /* synthetic */ AudioItem val$thisAudioItem;

    Audio73598$16(Audio73598 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.val$thisAudioItem = audioItem;
    }

    @Override
    public final void onResult(TrackData trackData) {
        this.this$0.showTrackInfoDialog(this.val$thisAudioItem, trackData);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // dropped.
        if (statusCode == -3) {
            this.this$0.lastBadHtml = html;
        } else if (statusCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
