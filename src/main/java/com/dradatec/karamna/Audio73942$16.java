package com.dradatec.karamna;

final class Audio73942$16 implements TrackMetadataLoader.TrackLoadListener {

    final Audio73942 this$0;
    final AudioItem val$item;

    Audio73942$16(Audio73942 audio73942, AudioItem audioitem)
    {
        this$0 = audio73942;
        val$item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 trackmetadata2)
    {
        this$0.showTrackInfo(val$item, trackmetadata2);
    }

    @Override
    public final void onLoadError(String s, int i)
    {
        // Only error codes -3 and -1 keep the message in lastBad7Html. Every other code is
        // ignored.
        if(-3 == i || -1 == i)
        {
            this$0.lastBad7Html = s;
            return;
        }
    }
}
