package com.dradatec.karamna;

final class Audio269199$18 implements Runnable {

	final /* synthetic */ Audio269199 this$0;
	final /* synthetic */ AudioItem item;

	Audio269199$18(final Audio269199 audio, final AudioItem item) {
		this.this$0 = audio;
		this.item = item;
	}

	@Override
	public void run() {
		// This is the fallback when metadata cannot be read: only the title and description come
		// from the track.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoState();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.applyTrackInfoFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The analytics label tells this fallback apart from the MediaMetadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
