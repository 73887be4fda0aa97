/*
 * Receives the result of an HtmlFetchTask for one track: on success it hands the metadata to the
 * static Audio73932.showTrackInfo. On error it stores the URL in lastBadHtml only for statuses -3
 * and -1 and ignores every other status.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements
		HtmlFetchTask.TrackLoadListener {
	final Audio73932 audio;
	final AudioItem trackItem;
	TrackInfoLoadListener(Audio73932 audioArg, AudioItem trackItemArg) { 
		super();
		audio = audioArg;
		trackItem = trackItemArg;
	}
	@Override
	public final void onTrackLoaded(
			TrackMetadata2 metadata) {
Audio73932.showTrackInfo(audio, trackItem, metadata);
}
	@Override
	public final void onLoadError(String url,
			int status) {
		// Remember the URL for these error statuses
		if (status == -3 
				||
				status == -1)
			audio.lastBadHtml = url;
	}
}
