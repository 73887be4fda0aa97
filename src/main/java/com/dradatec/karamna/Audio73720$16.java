/*
 * Passes track data loaded for one audio item on to its owning Audio73720, and keeps the error
 * text for two error codes.
 */
package com.dradatec.karamna;

final class Audio73720$16 implements TrackInfoLoader.LoadListener
{
	final Audio73720 outer;
	final AudioItem item;

	Audio73720$16(Audio73720 audio, AudioItem audioitem)
	{
		super();
		outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackData(TrackData trackdata)
	{
		Audio73720.access$3100(outer, item, trackdata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Other error codes are ignored, so errorMessage keeps its earlier value.
		if (i == -3 || i == -1)
			outer.errorMessage = s;
	}
}
