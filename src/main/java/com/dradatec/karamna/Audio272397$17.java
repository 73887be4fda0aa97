package com.dradatec.karamna;

final class Audio272397$17 implements MetadataCallback {
	final Audio272397 this$0;
	final AudioItem val$item;

	Audio272397$17(Audio272397 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata) {
		// Dialog 3 is dismissed first, then the panel is reset and filled before dialog 2 is
		// shown.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoPanel();
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null metadata blanks artist, album and year so values from an earlier track do not
		// remain.
		if (trackMetadata != null) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfoPanel();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoPanel();
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
