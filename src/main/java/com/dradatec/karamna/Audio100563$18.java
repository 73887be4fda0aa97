/*
 * Runnable that shows track info when no metadata can be read: it closes dialog 3 and the spinner,
 * keeps only the item's title and description, empties the other fields, shows dialog 2 and logs
 * an event labelled as an error.
 */
package com.dradatec.karamna;

final class Audio100563$18 implements Runnable {

	final Audio100563        audio;
	
	final AudioItem item;
	
	Audio100563$18(Audio100563 activity, AudioItem item) {
		this.audio = activity;
        this.item = item;
	}

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.dismissLoadSpinner();
        audio.toggleMetaOnOff();
		audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showSpinner();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    } 
    
}
