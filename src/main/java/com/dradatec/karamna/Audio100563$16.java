package com.dradatec.karamna;

/**
 * Forwards a loaded track result to showTrackInfo for the captured item.
 */
final class Audio100563$16 implements TrackInfoLoader.TrackLoadListener {

	final Audio100563                        this$0;
	
	final AudioItem                  val$item;
	
	
	Audio100563$16(Audio100563 activity, AudioItem item) {
		this.this$0 = activity;
        this.val$item = item;
	}


	@Override
	public final void onTrackResult(TrackMetadata2 metadata) {
		this$0.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onLoadStatus(String html, int status) {
    	// Only statuses -3 and -1 store the body; other statuses keep the previous value.
    	if (status == -3 || status == -1) {
    		this$0.lastBadHtml = html;
    	}
   	}
    
}
