/*
 * Fallback that shows track info for one AudioItem with only its title and description, leaving
 * artist, album, year and Shoutcast blank, and logs an analytics event marking the
 * AssetFileDescriptor error case.
 */
package com.dradatec.karamna;

final class Audio73635$18 implements Runnable {
	
	final AudioItem item;
	final Audio73635 audio;
	
	Audio73635$18(final Audio73635 audio, final AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.requestAudioFocus();
		audio.setPlayPauseIcon();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.acquireWakeLock();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
