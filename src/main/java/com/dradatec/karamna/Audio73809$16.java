/*
 * Listener bound to one activity and item: loaded metadata goes to Audio73809.showTrackInfo, and
 * an error message is stored on the activity only when the context code is -3 or -1.
 */
package com.dradatec.karamna;

final class Audio73809$16 implements HtmlFetchTask.TrackLoadListener 
{
    final Audio73809 activity;
    final AudioItem item;

    Audio73809$16(Audio73809 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) 
    {
        Audio73809.showTrackInfo(activity, item, metadata);
    }

    @Override
    public final void onError(String errorMessage, int trackLoadContext) 
    {
        // Any other context code drops the message and leaves the earlier lastErrorMessage
        // unchanged.
        if ((trackLoadContext == -3) ||
                (trackLoadContext == -1))
        {
            activity.lastErrorMessage = errorMessage;
        }
    }
    
}
