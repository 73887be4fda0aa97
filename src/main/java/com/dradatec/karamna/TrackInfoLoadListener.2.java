/*
 * TrackLoadListener that passes loaded metadata and the item to showTrackInfoLoaded; on an error
 * it stores the error prefix in lastBadHtml only for codes -3 and -1 and ignores every other code.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements TrackLoadListener {
	
	private final Audio449852 audio;
	private final AudioItem item;

	TrackInfoLoadListener(Audio449852 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
		audio.showTrackInfoLoaded(item, metadata);
	}

	@Override
	public final void onTrackInfoError(String errorPrefix, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = errorPrefix;
	}
	
}
