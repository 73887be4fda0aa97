/*
 * Receives the result of a track-info lookup for one AudioItem on behalf of Audio604257: success
 * passes the metadata to showTrackInfo, while error codes -1 and -3 store the URL in
 * lastBadInfoUrl.
 */
package com.dradatec.karamna;

final class Audio604257$16
    implements TrackInfoLoader.TrackLoadListener
{

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 metadata)
    {
        Audio604257.showTrackInfo(activity, item, metadata);
    }

    @Override
    public final void onTrackInfoError(String url, int code)
    {
        if(code == -3 || code == -1)
            activity.lastBadInfoUrl = url;
    }

    final Audio604257 activity;
    final AudioItem item;

    Audio604257$16(Audio604257 audioActivity, AudioItem audioItem)
    {
        activity = audioActivity;
        item = audioItem;
    }
}
