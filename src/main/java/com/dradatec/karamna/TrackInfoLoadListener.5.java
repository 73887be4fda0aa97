/*
 * Forwards a track fetch result to Audio72238: a loaded track goes to showTrackInfo with the item,
 * and for error codes -3 or -1 the HTML is kept in lastBadHtml; other codes are ignored.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements HtmlFetchTask.TrackLoadListener {
	final Audio72238 audio;
	final AudioItem item;
	TrackInfoLoadListener(Audio72238 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(TrackData track) {
		audio.showTrackInfo(item, track);
	}
	@Override
	public final void onTrackLoadError(String badHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = badHtml;
		}
	}
}
