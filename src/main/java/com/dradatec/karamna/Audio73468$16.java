/*
 * Receives track-loading callbacks for one captured AudioItem: loaded metadata opens the
 * activity's media info dialog, and a load error with status -3 or -1 stores the received HTML on
 * the activity.
 */
package com.dradatec.karamna;

final class Audio73468$16 implements HtmlFetchTask.TrackLoadListener
{
	final Audio73468 activity;
	final AudioItem item;

	Audio73468$16(Audio73468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(TrackMetadata2 trackData){
		activity.showMediaInfoDialog(item, trackData);
	}

	@Override
	public final void onLoadError(String html, int statusCode){
		// keep the received text for the error codes -3 and -1
		if(statusCode == -3 || statusCode == -1){
			activity.lastBadHtml = html;
		}
	}
}
