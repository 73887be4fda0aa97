/*
 * Forwards one item's loaded stream metadata to the owner's track-info display, and stores the
 * fetched HTML on the owner when the fetch reports status -3 or -1.
 */
package com.dradatec.karamna;

/**
 * Shows media metadata for given item when loading is complete
 */
final class TrackInfoLoadListener implements HtmlFetchTask.TrackLoadListener {
	final Audio73601 owner;
	final AudioItem item;
	TrackInfoLoadListener(final Audio73601 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
		Audio73601.showTrackInfo(owner, item, metadata);
	}
	@Override
	public final void onFetchStatus(String html, int status) {
		if (status == -3
				|| status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
