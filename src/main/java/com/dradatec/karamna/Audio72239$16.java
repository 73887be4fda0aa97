/*
 * Track-load listener bound to one Audio72239 and one AudioItem. Loaded info is handed back with
 * that item, and error codes -3 and -1 record the failing URL in lastBadTrackInfo; other codes are
 * ignored.
 */
package com.dradatec.karamna;

/**
 * Receives the track info loaded for an item.
 * 
 */
final class Audio72239$16 implements HtmlFetchTask.TrackLoadListener {
	final Audio72239 audio;
	final AudioItem item;
	
	Audio72239$16(Audio72239 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoError(String url, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				audio.lastBadTrackInfo = url;
		}
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 trackInfo) {
		Audio72239.access$3100(audio, item, trackInfo);
	}
}
