/*
 * Passes track-lookup results for one AudioItem to the activity's showTrackInfo, and stores the
 * HTML from load statuses -3 and -1 in its lastBadHtml field; other statuses are ignored.
 */
package com.dradatec.karamna;

final class Audio100563$16 implements TrackInfoLoader.TrackLoadListener {

	final Audio100563                        audio;
	
	final AudioItem                  item;
	
	
	Audio100563$16(Audio100563 activity, AudioItem item) {
		this.audio = activity;
        this.item = item;
	}


	@Override
	public final void onTrackResult(TrackMetadata2 metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadStatus(String html, int status) {
    	if (status == -3 || status == -1) {
    		audio.lastBadHtml = html;
    	}
   	}
    
}
