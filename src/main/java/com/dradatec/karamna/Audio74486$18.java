/*
 * Fallback run when metadata could not be read: shows the same track info as the metadata callback
 * with artist, album, genre and comment left blank.
 */
package com.dradatec.karamna;

final class Audio74486$18
implements Runnable
{

	final Audio74486 audio;
	final AudioItem item;

	Audio74486$18(final Audio74486 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio74486.access$4900(audio);
		// Here access$5100 runs before the fields are filled, while the metadata callback calls it
		// after.
		Audio74486.access$5100(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackDescription = item.description;
		Audio74486.access$4700(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
