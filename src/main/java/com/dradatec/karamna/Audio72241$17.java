/*
 * Metadata callback that fills the owner's track fields from the item and the metadata, marks the
 * track info ready, swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio72241$17 implements MetadataCallback 
{
	final Audio72241 owner;
	final AudioItem item;
	Audio72241$17(final Audio72241 audio, final AudioItem item) 
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) 
	{
		this.owner.removeDialog(3);
		Audio72241.access$4900(this.owner);
		this.owner.trackTitle = this.item.title;
		if (metadata != null) 
		{   
			this.owner.trackArtist = metadata.artist;
			this.owner.trackAlbum = metadata.album;
			this.owner.trackYear = metadata.year;
		} 
		else 
		{
			// With null metadata the dialog is still shown, with artist, album and year blank
			// instead of left from an earlier track.
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}

		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio72241.access$4700(this.owner);
		// Set only after all fields are filled and access$4700 has run; access$5100 follows after
		// it.
		this.owner.trackInfoReady = true;
		Audio72241.access$5100(this.owner);
		this.owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
