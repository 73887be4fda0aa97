/*
 * Receives the result of fetching track metadata for one AudioItem, then shows the track info or
 * keeps the HTML that failed.
 */
package com.dradatec.karamna;

final class Audio72235$16
	implements HtmlFetchTask.TrackLoadListener
{
	final Audio72235 audio;
	final AudioItem item;
	
	Audio72235$16(Audio72235 audioActivity, AudioItem audioItem)
	{
		audio = audioActivity;
		item = audioItem;
	}
	
	@Override
	public final void onResult(TrackMetadata2 metadata)
	{
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 store the HTML; other errors are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			audio.lastBadHtml = html;
		}
	}
}
