/*
 * Shows track info for one AudioItem without metadata: title and description come from the item,
 * and the other fields are blanked.
 */
package com.dradatec.karamna;

final class Audio74483$18
        implements Runnable {
    final Audio74483 owner;
    final AudioItem item;

    Audio74483$18(Audio74483 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The steps match the metadata callback, but artist, album and year are always empty, and
        // the analytics label records the error case.
        owner.removeDialog(3);
        Audio74483.access$4900(owner);
        Audio74483.access$5100(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio74483.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
