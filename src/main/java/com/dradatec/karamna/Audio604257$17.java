/*
 * Metadata callback that removes dialog 3, fills Audio604257's track-info fields for one AudioItem
 * and then shows dialog 2.
 */
package com.dradatec.karamna;

final class Audio604257$17
    implements MetadataCallback
{

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata)
    {
        activity.removeDialog(3);
        Audio604257.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year; title and description always come from
        // the item.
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
        Audio604257.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        // The dialog is prepared after the views and showingTrackInfo are updated, and only then
        // shown.
        Audio604257.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio604257 activity;
    final AudioItem item;

    Audio604257$17(Audio604257 audioActivity, AudioItem audioItem)
    {
        activity = audioActivity;
        item = audioItem;
    }
}
