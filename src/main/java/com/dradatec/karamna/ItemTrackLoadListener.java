/*
 * Relays track loading results to the audio screen, pairing each loaded track with the item it was
 * requested for.
 */
package com.dradatec.karamna;

final class ItemTrackLoadListener implements TrackLoader.TrackLoadListener {
	
	final Audio73640 audio;
	final AudioItem item;
	
	ItemTrackLoadListener(Audio73640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(LoadedTrack track) {
		audio.onTrackLoaded(item, track);
	}

	@Override
	public final void onError(String lastBadHtml, int status) {
		// Only these two statuses overwrite lastBadHtml; any other status leaves it unchanged.
		if (status == -3
				|| status == -1) {
			audio.lastBadHtml = lastBadHtml;
		}
	}

}
