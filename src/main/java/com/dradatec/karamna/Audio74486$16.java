/*
 * Listens for track data loaded for one AudioItem and passes the result with that item to
 * Audio74486.access$3100.
 */
package com.dradatec.karamna;

final class Audio74486$16
implements TrackInfoLoader.LoadListener
{

	final Audio74486 audio;
	final AudioItem item;

	Audio74486$16(final Audio74486 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackData trackData)
	{
		Audio74486.access$3100(audio, item, trackData);
	}

	@Override
	public final void onError(final String message, final int code)
	{
		// Only codes -3 and -1 store the message; any other error code is ignored.
		if (code == -3 || code == -1) {
		audio.trackInfoError = message;
		}
	}
}
