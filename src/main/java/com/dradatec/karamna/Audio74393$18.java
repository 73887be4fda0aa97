/*
 * Shows track info for one AudioItem when no metadata could be read. Only the item's title and
 * description are used, every other trackInfo field is emptied, and then dialog 2 opens.
 */
package com.dradatec.karamna;

    final class Audio74393$18
        implements Runnable
    {

        final Audio74393               activity;
        final com.dradatec.karamna.AudioItem item;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Audio74393.access$4900(activity);
            Audio74393.access$5100(activity);
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio74393.access$4700(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
            // The event label sets this path apart from the "MediaMetadata" event that the
            // metadata callback sends.
            Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }

        Audio74393$18(Audio74393 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
