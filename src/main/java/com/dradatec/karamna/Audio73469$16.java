/*
 * Listener that passes a loaded track's metadata for the held item to Audio73469.access$3100 and,
 * on failure, keeps the error HTML on the activity only for error codes -3 and -1.
 */
package com.dradatec.karamna;

// Referenced classes of package com.dradatec.karamna:
//            Audio73469, AudioItem

final class Audio73469$16 implements TrackLoader.TrackLoadListener
{
	final Audio73469 audio;
	final AudioItem item;

    Audio73469$16(Audio73469 audio, AudioItem item)
    {
    	this.audio = audio;
    	this.item = item;
    }

	@Override
    public final void onTrackLoaded(TrackMetadata2 metadata)
    {
		Audio73469.access$3100(this.audio, this.item, metadata);
    }

	@Override
    public final void onError(String html, int errorCode)
    {
		// Other error codes are dropped and lastBadHtml keeps its earlier value.
		if(errorCode == -3 || errorCode == -1)
			this.audio.lastBadHtml = html;
    }
}
