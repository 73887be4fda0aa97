/*
 * Shows dialog 2 with only the item's title and description, blanking the other fields, and logs
 * an error analytics event.
 */
package com.dradatec.karamna;

final class Audio110228$18 implements Runnable { 
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopCurrentDisconnector();
		activity.setupDisconnector();

		// Show what information we have in a dialog box.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// prepareTrackInfo runs only after every field is assigned, so it reads this item's values
		// rather than those of an earlier track.
		activity.prepareTrackInfo();

		activity.showingTrackInfo = true;
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
		
	}
	final Audio110228 activity;
	final AudioItem item;

	Audio110228$18(Audio110228 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
}
