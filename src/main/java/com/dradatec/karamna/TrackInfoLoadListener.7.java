package com.dradatec.karamna;

/**
 * Receives the result of fetching track info for an audio item.
 */
final class TrackInfoLoadListener implements HtmlFetchTask.TrackLoadListener
{
    final Audio73722 owner;
    final AudioItem item;

    /**
     * Create a new instance of the TrackInfoLoadListener
     *
     * @param owner The owner activity
     * @param item  The audio item to handle
     */
    TrackInfoLoadListener(final Audio73722 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata2 trackData)
    {
        owner.onTrackInfoFetched(item, trackData);
    }

    @Override
    public final void onError(final String badHtml, final int statusCode)
    {
        // Only status codes -3 and -1 keep the HTML on the owner. Other errors are ignored, and
        // lastBadHtml keeps its previous value.
        if (statusCode == -3
            || statusCode == -1)
            owner.lastBadHtml = badHtml;
    }
}
