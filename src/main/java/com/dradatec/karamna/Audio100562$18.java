package com.dradatec.karamna;

/**
 * Used when metadata cannot be read: dialog 2 shows only the title and description, with every
 * other field empty.
 */
final class Audio100562$18 implements Runnable {

	final Audio100562        this$0;
	
	final AudioItem val$item;
	
	Audio100562$18(Audio100562 activity, AudioItem item) {
		this.this$0 = activity;
        val$item = item;
	}

    @Override
    public final void run() {
    	this$0.removeDialog(3);
    	this$0.dismissLoadSpinner();
        this$0.toggleMetaOnOff();
		this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showSpinner();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    } 
    
}
