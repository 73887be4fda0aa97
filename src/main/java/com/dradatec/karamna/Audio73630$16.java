/*
 * Forwards track info fetched for one AudioItem to its Audio73630 and stores the HTML of results
 * -1 and -3 in lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio73630$16
	implements TrackInfoFetcher.TrackLoadListener {
	Audio73630$16(Audio73630 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onResult(String html, int result)
	{
		if (result == -3 || result == -1)
			audio.lastBadHtml = html;
	}

	final AudioItem item;
	final Audio73630 audio;
}
