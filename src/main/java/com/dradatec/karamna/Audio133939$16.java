/*
 * Load listener for one audio item: it shows the loaded track data in the activity, and for error
 * codes -3 or -1 it keeps the returned HTML.
 */
package com.dradatec.karamna;

final class Audio133939$16 implements TrackInfoLoader.LoadListener {
	final Audio133939 audio;
	final AudioItem item;

	Audio133939$16(final Audio133939 audioActivity, final AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackData trackData) {
		audio.showTrackInfo(item, trackData);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			audio.lastBadHtml = html;
	}
}
