/*
 * Forwards metadata loaded from a URL for the captured item to the activity, and on error codes -3
 * or -1 keeps the error text in the activity's lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio73636$16 implements TrackLoader.TrackLoadListener {

	final Audio73636 audio;
	final AudioItem item;

	Audio73636$16(Audio73636 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata2 meta) {
		audio.onTrackMetadataLoadedFromUrl(item, meta);
	}

	@Override
	public final void onLoadError(String s, int i) {
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

}
