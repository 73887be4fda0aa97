/*
 * Fills the owner's track info from the item alone, leaving artist, album, year and shoutcast
 * blank. It then swaps dialog 3 for dialog 2 and logs an analytics event for the error path.
 */
package com.dradatec.karamna;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio133923 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio133923 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio133923.access$4900(owner);
        Audio133923.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // Blank strings rather than null, as in the metadata callback's no-metadata branch.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio133923.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
