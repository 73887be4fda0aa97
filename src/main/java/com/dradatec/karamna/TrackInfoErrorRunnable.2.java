/*
 * Runnable for the case where track info could not be read from the asset file descriptor. It
 * closes dialog 3, unregisters the play-status receiver, binds AudioService again, fills the
 * track-info fields, shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

import android.content.Context;
import android.content.Intent;

final class TrackInfoErrorRunnable implements Runnable {
	
	private final Audio449852 audio;
	private final AudioItem item;

	TrackInfoErrorRunnable(Audio449852 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		try {
			audio.unregisterReceiver(audio.playStatusBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			// Receiver was already unregistered.
		}
		audio.bindService(new Intent(audio, AudioService.class), audio.mConnection, Context.BIND_AUTO_CREATE);
		// Only the title and description come from the item; artist, album, year and Shoutcast are
		// blanked so values from an earlier track do not remain.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.createDialog(2);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
