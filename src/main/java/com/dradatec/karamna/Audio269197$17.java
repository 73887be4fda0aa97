/*
 * Once media metadata arrives, removes dialog 3, resets the activity's track-info state and fills
 * it from the item and metadata, then shows dialog 2 and logs an analytics event. A null metadata
 * blanks artist, album and year, while title and description always come from the item.
 */
package com.dradatec.karamna;

final class Audio269197$17 implements MetadataCallback {
    
    Audio269197$17(Audio269197 activity, AudioItem item) { this.activity = activity; this.item = item; }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio269197.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast info is cleared on both paths, since media metadata has no field for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio269197.fillTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio269197.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
        EventTracker.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
    final Audio269197 activity;
    final AudioItem item;
}
