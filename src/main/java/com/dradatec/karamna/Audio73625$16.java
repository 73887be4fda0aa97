/*
 * Passes loaded track data, with the item fixed at construction, to the owner's showTrackInfo; a
 * failed load changes nothing on the owner unless its code is -3 or -1.
 */
package com.dradatec.karamna;

final class Audio73625$16 implements TrackInfoLoader.LoadListener {
    final Audio73625 owner;

    Audio73625$16(Audio73625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(TrackData metadata) {
    	owner.showTrackInfo(item, metadata);
    } 
    
    @Override
    public final void onLoadFailed(String badHtml, int errorCode) {
    	// Remember the rejected response for these statuses
        if (errorCode == -3 || errorCode == -1) {
        	owner.lastBadHtml = badHtml;
        }
    }
    
    private final AudioItem item;
}
