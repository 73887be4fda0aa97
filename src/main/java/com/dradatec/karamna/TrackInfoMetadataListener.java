/*
 * MetadataCallback that closes dialog 3, unregisters the play-status receiver, fills the
 * track-info fields from the item and the loaded metadata, binds AudioService, then shows dialog 2
 * and logs an analytics event.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.content.Intent;

final class TrackInfoMetadataListener implements MetadataCallback {
	
	private final Audio449852 audio;
	private final AudioItem item;

	TrackInfoMetadataListener(Audio449852 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		try {
			audio.unregisterReceiver(audio.playStatusBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver was already unregistered.
		}
		audio.trackInfoTitle = item.title;
		// Null metadata gives blank artist, album and year instead of nulls; the Shoutcast field
		// is blanked in both cases.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.createDialog(2);
		audio.showingTrackInfo = true;
		audio.bindService(new Intent(audio, AudioService.class), audio.mConnection, Context.BIND_AUTO_CREATE);
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
