/*
 * A track-info listener for one item that hands loaded info to the activity's showTrackInfo. On
 * error, it stores the given HTML as lastBadHtml only for error types -3 and -1.
 */
package com.dradatec.karamna;

final class Audio272397$16 implements TrackInfoLoader.TrackLoadListener {
	final Audio272397 audio;
	final AudioItem item;

	Audio272397$16(Audio272397 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfoResult trackInfo) {
		this.audio.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String lastGoodHtml, final int errorType) {
		// Any other error type returns without changing anything.
		if (errorType != -3) {
			if (errorType != -1) {
				return;
			}
		}
		this.audio.lastBadHtml = lastGoodHtml;
	}
}
