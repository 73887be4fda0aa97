/*
 * Hands loaded metadata for its item to Audio73942.showTrackInfo, and on error keeps the returned
 * HTML for two codes.
 */
package com.dradatec.karamna;

final class Audio73942$16 implements TrackMetadataLoader.TrackLoadListener {

    final Audio73942 activity;
    final AudioItem item;

    Audio73942$16(Audio73942 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata)
    {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode)
    {
        // Only -3 and -1 save the HTML in lastBad7Html; other codes do nothing.
        if(-3 == errorCode || -1 == errorCode)
        {
            activity.lastBad7Html = html;
            return;
        }
    }
}
