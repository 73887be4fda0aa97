/*
 * Callback that runs when track metadata arrives: it closes the waiting indicators, fills the
 * Audio96029 track-info fields from the metadata and the AudioItem, marks track info as showing,
 * ends the pending request and shows dialog 2.
 */
package com.dradatec.karamna;

final class MetadataDisplayListener implements MetadataCallback
{
	MetadataDisplayListener(Audio96029 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	final Audio96029 audio;
	final AudioItem item;
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		
		audio.dismissProgressSpinner(); // dismiss the async-wait dialog, as we're done waiting

		audio.trackInfoTitle = item.title;
		// A null metadata still produces a display: artist, album and year are blanked so no
		// values from an earlier track remain.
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
		audio.trackInfoDescription = item.description;  // derive description String from current AudioItem
		// The text is rebuilt only after every field is set, so it reflects this track.
		audio.updateTrackInfoText();
		
		audio.showingTrackInfo = true;
		audio.finishTrackInfoRequest();
			
		audio.showDialog(2);
		com.dradatec.karamna.Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}
}
