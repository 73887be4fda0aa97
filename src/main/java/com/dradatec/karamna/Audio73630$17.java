/*
 * Fills the track-info fields of Audio73630 from the metadata received for one AudioItem, then
 * shows dialog 2 and records an analytics event.
 */
package com.dradatec.karamna;

final class Audio73630$17
	implements MetadataCallback {
	Audio73630$17(Audio73630 audio, AudioItem audioitem)
	{
		this.audio = audio;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata info)
	{
		audio.removeDialog(3);
		// The views are reset before the fields are rebound, so nothing from an earlier track
		// remains on screen.
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else
		{
			// With no metadata, artist, album and year are set to empty strings so the dialog
			// still opens, showing the title and description only.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
	final Audio73630 audio;
}
