/*
 * Callback that fills the activity's track-info fields when media metadata arrives for an item,
 * shows the track info dialog and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio72235$17
	implements MetadataCallback
{
	final Audio72235 audio;
	final AudioItem item;
	
	Audio72235$17(Audio72235 audioActivity, AudioItem audioItem)
	{
		audio = audioActivity;
		item = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result still shows the dialog with artist, album and year blank; title and
		// description always come from the item.
		if (metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
