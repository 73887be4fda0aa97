/*
 * Listener for an HTML fetch of track data: on success it hands the item and fetched data to
 * showTrackInfo, while errors are only recorded, never shown.
 */
package com.dradatec.karamna;

final class TrackInfoListener implements HtmlFetchTask.TrackLoadListener
{
	TrackInfoListener(Audio96029 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	final Audio96029 audio;
	final AudioItem item;
	
	/**
	 * @see com.dradatec.karamna.HtmlFetchTask.TrackLoadListener#onTrackLoaded(com.dradatec.karamna.TrackData)
	 */
	@Override
	public final void onTrackLoaded(final TrackData metadata)
	{
		audio.showTrackInfo(item, metadata);
		return;
	}

	/**
	 * @see com.dradatec.karamna.HtmlFetchTask.TrackLoadListener#onLoadError(java.lang.String, int)
	 */
	@Override
	public final void onLoadError(final String message, final int statusCode)
	{
		// Only status codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
		if (statusCode == -3
				|| statusCode == -1)
		{
			audio.lastBadHtml = message;
		}
		
		return;
	}
}
