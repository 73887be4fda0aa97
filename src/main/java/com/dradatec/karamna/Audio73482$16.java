/*
 * Track-info listener tied to one activity and item. On success it shows that item's track info.
 * On failure with error code -3 or -1 it keeps the returned HTML on the activity, and other codes
 * are ignored.
 */
package com.dradatec.karamna;

final class Audio73482$16 implements HtmlFetchTask.TrackLoadListener {

	final Audio73482 activity;
	final AudioItem item;
	
	Audio73482$16(Audio73482 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackInfoFailed(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadTrackInfoHtml = html;
		}

	}
}
