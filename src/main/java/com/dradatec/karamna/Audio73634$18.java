/*
 * Fallback used when metadata can't be read: it shows dialog 2 with only the item's title and
 * description and logs that case to analytics.
 */
package com.dradatec.karamna;

final class Audio73634$18 implements Runnable {
	final AudioItem item;

	Audio73634$18(Audio73634 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		activity.refreshList();
		activity.updatePlayerControls();
		activity.trackInfoTitle = item.title;
		// These fields are cleared so details of an earlier track do not appear.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio73634 activity;
}
