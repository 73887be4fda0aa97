package com.dradatec.karamna;

final class Audio269199$17 implements MetadataCallback {

	final /* synthetic */ Audio269199 this$0;
	final /* synthetic */ AudioItem item;

	Audio269199$17(final Audio269199 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. If metadata is null, artist, album and
		// year are blank rather than null.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		// The fields must be applied before prepareTrackInfoDialog and showDialog, so the dialog
		// shows this track.
		this.this$0.applyTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
