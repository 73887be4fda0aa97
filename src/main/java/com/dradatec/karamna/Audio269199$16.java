/*
 * Passes an HTML track lookup back to its Audio269199 screen: metadata is shown for the captured
 * item, and the HTML is kept for result codes -3 and -1.
 */
package com.dradatec.karamna;

final class Audio269199$16 implements HtmlFetchTask.TrackLoadListener {

	final Audio269199 audio;
	final AudioItem item;

	Audio269199$16(final Audio269199 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackMetadata(final TrackMetadata2 metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public void onHtmlResult(final String html, final int result) {
		if (result == -3 || result == -1)
			this.audio.lastBadHtml = html;
	}
}
