/*
 * Callback that fills the Audio73942 track-info fields from the item's title and description plus
 * the received metadata, refreshes the views, swaps dialog 3 for dialog 2 and logs an analytics
 * event.
 */
package com.dradatec.karamna;

final class Audio73942$17 implements MetadataCallback {

    final Audio73942 activity;
    final AudioItem item;

    Audio73942$17(Audio73942 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null, so the
        // dialog still opens with just the item's title and description.
        if(metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
