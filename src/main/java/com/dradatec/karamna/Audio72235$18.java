/*
 * Runnable that shows the track info dialog with only the item's title and description, leaving
 * artist, album, year and shoutcast blank, then logs an analytics event for the
 * AssetFileDescriptor error path.
 */
package com.dradatec.karamna;

final class Audio72235$18
	implements Runnable
{
	final Audio72235 audio;
	final AudioItem item;
	
	Audio72235$18(Audio72235 audioActivity, AudioItem audioItem)
	{
		audio = audioActivity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
