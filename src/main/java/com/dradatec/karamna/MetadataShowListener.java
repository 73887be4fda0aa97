/*
 * Metadata callback that rebuilds the owner's track info from the item plus any loaded metadata,
 * then closes dialog 3, shows dialog 2 and logs an analytics event. Null metadata leaves artist,
 * album and year empty instead of failing.
 */
package com.dradatec.karamna;

final class MetadataShowListener implements MetadataCallback {
	final Audio73940 owner;
	final AudioItem item;
	
	MetadataShowListener(Audio73940 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);
		Audio73940.resetTrackInfo(owner);
		owner.trackTitle = item.title;
		if (metadata != null) {
			owner.trackArtist = metadata.artist;
			owner.trackAlbum = metadata.album;
			owner.trackYear = metadata.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio73940.prepareTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio73940.updateTrackInfoViews(owner);
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
