/*
 * Handles the metadata lookup for one AudioItem. It closes dialog 3, fills the activity's
 * trackInfo fields from the item and the metadata, sets showingTrackInfo, then opens dialog 2 and
 * logs an analytics event.
 */
package com.dradatec.karamna;

    final class Audio74393$17 implements MetadataCallback
    {
        final Audio74393               activity;
        final com.dradatec.karamna.AudioItem item;

        @Override
        public final void onMetadataRetrieved(TrackMetadata metadata)
        {
            activity.removeDialog(3);
            Audio74393.access$4900(activity);
            activity.trackInfoTitle = item.title;
            // With null metadata the dialog still opens. Artist, album and year are set to empty
            // strings, so values from an earlier track are not carried over.
            if (metadata != null)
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
            Audio74393.access$4700(activity);
            activity.showingTrackInfo = true;
            Audio74393.access$5100(activity);
            activity.showDialog(2);
            Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        Audio74393$17(Audio74393 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
