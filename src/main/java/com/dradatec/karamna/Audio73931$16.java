/*
 * Track-load listener for one AudioItem: it forwards loaded metadata to the owning Audio73931 and
 * keeps page HTML for certain error codes.
 */
package com.dradatec.karamna;

final class Audio73931$16 implements HtmlFetchTask.TrackLoadListener {
    
    final Audio73931 audio;
    final AudioItem item;
    
    Audio73931$16(Audio73931 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metaData) {
        // Updates the track info for the item captured when the listener was made.
        audio.updateTrackInfoUI(item, metaData);
    }

    @Override
    public final void onTrackHtml(String htmlSource, int errorCode) {
        // Keep the HTML for the response codes -3 and -1.
        if ((errorCode == -3) || (errorCode == -1)) {
            audio.lastBadTrackInfoHtml = htmlSource;
         }
    }
}
