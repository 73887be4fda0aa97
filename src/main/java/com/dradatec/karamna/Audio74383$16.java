package com.dradatec.karamna;

// Listener for loading the track info of an audio item: shows the track info on success,
// and keeps the returned html for the error codes -3 and -1
final class Audio74383$16 implements HtmlFetchTask.TrackLoadListener {
    private final Audio74383 audio;
    private final AudioItem item;

    Audio74383$16(Audio74383 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) {
        // Display is delegated to the static helper with both the activity and the item.
        Audio74383.showTrackInfo(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only the codes -3 and -1 keep the returned html. Any other error code is dropped without
        // a change.
        if ((errCode == -3) ||
                (errCode == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
