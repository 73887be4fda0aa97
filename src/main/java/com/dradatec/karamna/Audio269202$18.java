/*
 * Runnable that shows the owner's track-info dialog for one AudioItem without metadata, after
 * removing dialog 3. It logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio269202$18 implements Runnable {
    final Audio269202 owner;
    final AudioItem itemForTrackInfo;

    Audio269202$18(Audio269202 owner, AudioItem itemForTrackInfo) {
        this.owner = owner;
        this.itemForTrackInfo = itemForTrackInfo;
    }

    @Override
    public void run() {
        // Only title and description come from the item; every other field is blanked.
        owner.removeDialog(3);
        owner.clearTrackInfoView();
        owner.trackInfoTitle = itemForTrackInfo.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = itemForTrackInfo.description;
        // Same order as the metadata callback: fields first, then refresh, flag, prepare and show
        // dialog 2.
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
