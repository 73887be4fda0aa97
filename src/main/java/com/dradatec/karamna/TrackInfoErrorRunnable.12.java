/*
 * Runnable for when track info could not be read: it closes the waiting indicators, ends the
 * pending request, and shows dialog 2 with only the item's title and description.
 */
package com.dradatec.karamna;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio96029 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	final Audio96029 audio;
	final AudioItem item;
	
	@Override
	public final void run()
	{
		// dismiss the async-wait dialog now that we're done waiting:
		audio.removeDialog(3);
		audio.dismissProgressSpinner();
		audio.finishTrackInfoRequest();
	
		audio.trackInfoTitle = item.title;
		// Blanking these fields keeps values from an earlier track from showing.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;  // derive description String from current AudioItem
		audio.updateTrackInfoText();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		com.dradatec.karamna.Analytics.trackEvent("Audio",
				"Show Track Info", "Error (AssetFileDescriptor)");
	}
}
