package com.dradatec.karamna;

final class Audio73942$18
    implements Runnable
{

    final Audio73942 this$0;
    final AudioItem val$item;

    Audio73942$18(Audio73942 audio73942, AudioItem audioitem)
    {
        this$0 = audio73942;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback when metadata cannot be read. Only the item's own title and
        // description are shown, and the other fields stay blank.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The analytics label marks this path as the error case, apart from the MediaMetadata one.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
