/*
 * Runnable for when metadata could not be read: it clears the metadata fields, shows dialog 2 with
 * only the item's title and description, and logs an analytics event naming that error.
 */
package com.dradatec.karamna;

final class Audio73719$18 implements Runnable {
    final AudioItem item;    
    final Audio73719 outer;
    Audio73719$18(Audio73719 outer, AudioItem audioItem){
        this.outer = outer;
        this.item = audioItem; 
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio73719.access$4900(outer); 
        Audio73719.access$5100(outer);          
        outer.infoTitle = item.title;
        outer.infoTrack = "";
        outer.infoAlbum = "";
        outer.infoMetadataTitle = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio73719.access$4700(outer);
        outer.showingTrackInfo = true;                    
        outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
