/*
 * Track load listener that passes the loaded metadata, together with the item it was created for,
 * to its Audio72241 owner, and records the HTML for certain load errors.
 */
package com.dradatec.karamna;

final class Audio72241$16 implements TrackLoader.TrackLoadListener 
{
	final Audio72241 owner;
	final AudioItem item;
	Audio72241$16(final Audio72241 audio, final AudioItem item) 
	{
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata2 metadata) 
	{
		Audio72241.access$3100(this.owner, this.item, metadata);
	}

	@Override
	public final void onLoadError(final String html, final int errorCode) 
	{
		// Only error codes -3 and -1 store the HTML; any other code leaves owner.lastBadHtml as it
		// was.
		if (errorCode == -3 || errorCode == -1)
			this.owner.lastBadHtml = html; 
	}
}
