/*
 * Listener for fetching one track: it passes loaded metadata together with its AudioItem to
 * Audio72919.access$3100 and keeps the html of certain result codes on the activity.
 */
package com.dradatec.karamna;

final class Audio72919$16 implements HtmlFetchTask.TrackLoadListener {
    final Audio72919 audio;
	final AudioItem item;

	Audio72919$16(Audio72919 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	}

	@Override
	public final void onTrackMetadataLoaded(TrackMetadata2 result) {
		Audio72919.access$3100(audio, item, result);
	}

	@Override
	public final void onHtmlResult(String html, int resultCode) {
		// Only result codes -3 and -1 keep the received html
		if (resultCode == -3
		    || resultCode == -1) {
		    // Any other result code leaves an earlier lastBadHtml in place.
		    audio.lastBadHtml = html;
		}
	}
}
