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
        // Unlike the metadata path, prepareTrackInfoDialog runs before the fields are set.
        activity.removeDialog(3);
        Audio73809.clearTrackInfo(activity);
        Audio73809.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio73809.updateTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
