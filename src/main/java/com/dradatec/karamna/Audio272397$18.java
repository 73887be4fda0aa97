package com.dradatec.karamna;

final class Audio272397$18 implements Runnable {
	final Audio272397 this$0;
	final AudioItem val$item;

	Audio272397$18(Audio272397 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// This path shows only title and description; the other fields are blanked.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoPanel();
		this.this$0.prepareTrackInfoPanel();
		final Audio272397 activity = this.this$0;
		final AudioItem item = this.val$item;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoPanel();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The analytics label separates this error path from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
