/*
 * Passes the result of loading one AudioItem's metadata back to the Audio110228 activity: success
 * goes to onMetadataLoaded, while an error only records its message.
 */
package com.dradatec.karamna;

final class Audio110228$16 implements TrackMetadataLoader.TrackLoadListener { 
	final Audio110228 activity;
	final AudioItem item;
	@Override
	public final void onTrackLoaded(TrackMetadata2 metadata) { 
		activity.onMetadataLoaded(item, metadata);
	}
	/**
	 * Any error code other than -3 or -1 is ignored.
	 */
	@Override
	public final void onLoadError(String errorMsg, int errorCode) { 
		// Remember the bad HTML for these error codes
		if (errorCode == -3 ||
				errorCode == -1) 
			activity.lastBadHtml = errorMsg;
	}
	Audio110228$16(Audio110228 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
}
