/*
 * Listener that forwards loaded metadata with its audio item to the activity. On a load error it
 * only stores the returned text.
 */
package com.dradatec.karamna;

final class TrackLoadHandler implements TrackInfoLoader.TrackLoadListener {
	final Audio73806 activity;
	final AudioItem audioItem;
	
	TrackLoadHandler(Audio73806 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackLoaded(TrackMetadata2 metadata) {
		activity.showTrackInfo(audioItem, metadata);
	}
	
	@Override
	public final void onLoadError(String html, int errorCode) {
		// Only these two result codes keep the returned text.
		if (errorCode == -3 ||
			errorCode == -1) {
			// Other error codes leave any earlier lastBadHtml value in place.
			activity.lastBadHtml = html;
		}
	}

}
