/*
 * Shows the track-info dialog for one AudioItem with only its title and description. The other
 * fields are left empty, and the event is logged with its own analytics label.
 */
package com.dradatec.karamna;

final class Audio73630$18
	implements Runnable {
	Audio73630$18(Audio73630 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The fields are set before binding, because bindTrackInfoViews puts on screen whatever
		// they hold.
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final AudioItem item;
	final Audio73630 audio;
}
