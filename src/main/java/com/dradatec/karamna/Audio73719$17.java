/*
 * Callback that copies retrieved metadata into the outer activity's track-info fields, using empty
 * strings when none came back, then shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73719$17 implements MetadataCallback {
    final AudioItem item;
    final Audio73719 outer;
    Audio73719$17(Audio73719 outer, AudioItem audioItem){
        this.outer = outer;
        this.item = audioItem;
    }
    @Override
    public final void onMetadataRetrieved(TrackMetadata trackMeta) {
        outer.removeDialog(3);
        Audio73719.access$4900(outer);
        outer.infoTitle = item.title;
        // Null metadata still shows the dialog, filled only with the item's title and description.
        if (trackMeta != null) {
            outer.infoTrack = trackMeta.track;
            outer.infoAlbum = trackMeta.album;
            outer.infoMetadataTitle = trackMeta.title;
        } else {
            outer.infoTrack = "";
            outer.infoAlbum = "";
            outer.infoMetadataTitle = ""; 
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio73719.access$4700(outer);
        outer.showingTrackInfo = true;
        Audio73719.access$5100(outer);
        outer.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
