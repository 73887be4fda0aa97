/*
 * Runnable that follows the same dialog sequence as the metadata callback but has no metadata, so
 * only title and description are filled from the item and the others are cleared. The analytics
 * label marks this as the AssetFileDescriptor error path.
 */
package com.dradatec.karamna;

final class Audio269197$18 implements Runnable {
    
    Audio269197$18(Audio269197 activity, AudioItem item) { this.activity = activity; this.item = item; }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio269197.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio269197.fillTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio269197.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        EventTracker.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
    final Audio269197 activity;
    final AudioItem item;
}
