/*
 * Fallback used without metadata: removes dialog 3, fills the owner's track-info fields from the
 * AudioItem alone with artist, album, year and shoutcast empty, then shows dialog 2 and logs the
 * error case.
 */
package com.dradatec.karamna;

final class Audio74386$18 implements Runnable {

	final Audio74386 owner;
	final AudioItem item;

	Audio74386$18(Audio74386 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissAudioDialog();
		owner.resetGettingTrackInfo();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.formatTrackDuration();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
