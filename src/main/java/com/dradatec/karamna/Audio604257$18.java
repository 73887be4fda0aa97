/*
 * Runnable that removes dialog 3 and shows the track-info dialog for one AudioItem with only its
 * title and description, leaving artist, album, year and shoutcast empty.
 */
package com.dradatec.karamna;

final class Audio604257$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio604257.clearTrackInfo(activity);
        // Same as the null-metadata path of Audio604257$17, but the analytics label differs.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Views and the showingTrackInfo flag are updated before the dialog is prepared and shown,
        // the same order as in Audio604257$17.
        Audio604257.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio604257.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio604257 activity;
    final AudioItem item;

    Audio604257$18(Audio604257 audioActivity, AudioItem audioItem)
    {
        activity = audioActivity;
        item = audioItem;
    }
}
