/*
 * Handles track metadata by filling the activity's track fields from it, or from blanks when none
 * arrives, then shows dialog 2 and logs a "MediaMetadata" analytics event.
 */
package com.dradatec.karamna;

final class Audio74486$17
	implements MetadataCallback
{

	final Audio74486 audio;
	final AudioItem item;

	Audio74486$17(final Audio74486 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		audio.removeDialog(3);
		Audio74486.access$4900(audio);
		audio.trackTitle = item.title;
		// Title and description always come from the item; the comment is blank in both branches.
		if (metadata != null) {
			audio.trackArtist = metadata.artist;
			audio.trackAlbum = metadata.album;
			audio.trackGenre = metadata.genre;
			audio.trackComment = "";
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
			audio.trackComment = "";
		}

		audio.trackDescription = item.description;
		Audio74486.access$4700(audio);
		audio.showingTrackInfo = true;
		Audio74486.access$5100(audio);
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
