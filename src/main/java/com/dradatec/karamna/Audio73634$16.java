/*
 * Passes metadata results for one item to the activity: a success is forwarded, errors -1 and -3
 * record the URL in lastBadHtml, and any other code is ignored.
 */
package com.dradatec.karamna;

final class Audio73634$16 implements TrackInfoLoader.TrackLoadListener {
	final AudioItem item;

	Audio73634$16(Audio73634 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata2 metadata) {
		activity.onTrackMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String url, int error) {
		switch (error) {
		case -3:
		case -1:
			activity.lastBadHtml = url;
			break;
		}
	}

	final Audio73634 activity;
}
