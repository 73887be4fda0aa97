/*
 * Callback that, when an item's metadata arrives, removes dialog 3, fills the activity's
 * track-info fields, shows dialog 2 and logs an analytics event. Title and description always come
 * from the item. Artist, album and year come from the metadata, or are empty strings when it is
 * null, and the shoutcast field is always cleared.
 */
package com.dradatec.karamna;

final class Audio73809$17 implements MetadataCallback 
{
    final Audio73809 activity;
    final AudioItem item;

    Audio73809$17(Audio73809 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) 
    {
        activity.removeDialog(3);
        Audio73809.clearTrackInfo(activity);

        activity.trackInfoTitle = item.title;
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else 
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The views are refreshed only after every field has been assigned.
        Audio73809.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio73809.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
