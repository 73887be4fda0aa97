/*
 * Runnable bound to an activity and item that shows the track-info dialog with only the item's
 * title and description, then logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio73809$18 implements Runnable 
{
    final Audio73809 activity;
    final AudioItem item;

    Audio73809$18(Audio73809 audio, AudioItem item)
    {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description with every other field empty.
        activity.removeDialog(3);
        Audio73809.clearTrackInfo(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio73809.updateTrackInfoViews(activity);
        // Follows the same order as the metadata path: the flag is set, then the dialog is
        // prepared, then shown.
        activity.showingTrackInfo = true;
        Audio73809.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
