/*
 * Receives the outcome of a track load for one AudioItem. Loaded metadata is passed with the item
 * to Audio73595.access$3100, and some error codes store the returned HTML on the Audio73595
 * instance.
 */
package com.dradatec.karamna;

final class Audio73595$16 implements TrackLoader.TrackLoadListener {
    final Audio73595 audio;
    final AudioItem item;
    
    Audio73595$16(final Audio73595 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackError(final String html, final int errorCode) {
        // Only codes -3 and -1 record html as lastBadHtml. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1)
            this.audio.lastBadHtml = html;
    }
    
    @Override
    public final void onTrackLoaded(final TrackMetadata2 metadata) {
        Audio73595.access$3100(this.audio, this.item, metadata);
    }
}
