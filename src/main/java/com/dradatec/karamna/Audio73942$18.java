/*
 * Runnable that shows the track-info dialog with only the item's title and description, like the
 * metadata callback does, but with blank artist, album and year and an error analytics label.
 */
package com.dradatec.karamna;

final class Audio73942$18
    implements Runnable
{

    final Audio73942 activity;
    final AudioItem item;

    Audio73942$18(Audio73942 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first and the fields reset, so dialog 2 opens with fresh values.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
