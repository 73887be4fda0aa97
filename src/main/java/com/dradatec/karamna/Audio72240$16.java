/*
 * Listener that shows loaded metadata as track info for one item, and for error codes -3 and -1
 * stores the error string in lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio72240$16 implements MetadataLoader.Listener {
	final Audio72240 audio;
	final AudioItem item;

	Audio72240$16(Audio72240 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 values) {
		audio.showTrackInfo(item, values);
	}

	@Override
	public final void onError(String res, int error) {
		if (error == -3 || error == -1) {
			audio.lastBadHtml = res;
		}
	}
}
