/*
 * Passes fetched track metadata for one AudioItem to Audio73635.showTrackInfo; on a load error
 * with code -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio73635$16 implements HtmlFetchTask.TrackLoadListener {
	
	final AudioItem item;
	final Audio73635 audio;
	
	Audio73635$16(final Audio73635 audio, final AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata2 data) {
		audio.showTrackInfo(item, data);
	}

	@Override
	public final void onLoadError(final String html, final int webViewError) {

		if (webViewError == -3 || webViewError == -1 ) {
			audio.lastBadHtml = html;
		}
	}

}
