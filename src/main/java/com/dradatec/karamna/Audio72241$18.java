/*
 * Fallback runnable that shows dialog 2 with only the item's title and path, with the other track
 * fields blank, and logs an error label.
 */
package com.dradatec.karamna;

final class Audio72241$18 implements Runnable 
{
	final Audio72241 owner;
	final AudioItem item;
	Audio72241$18(final Audio72241 audio, final AudioItem item) 
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
		Audio72241.access$4900(this.owner);
		// Unlike the metadata callback, access$5100 runs here before the fields are filled and
		// trackInfoReady is set.
		Audio72241.access$5100(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio72241.access$4700(this.owner);
		this.owner.trackInfoReady = true;
		this.owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
