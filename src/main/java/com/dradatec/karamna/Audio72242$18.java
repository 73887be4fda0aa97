/*
 * Shows the owner's track info for an item from its title and description alone, with the other
 * fields empty, then swaps dialog 3 for dialog 2 and logs an event.
 */
package com.dradatec.karamna;

/**
 * Shows the track info dialog without metadata.
 *
 */
final class Audio72242$18 implements Runnable {
    final Audio72242 owner;
    final AudioItem audioItem;

    Audio72242$18(Audio72242 audio, AudioItem audioItem) {
        owner = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        // The event label marks that this path ran after an AssetFileDescriptor error.
        Analytics.trackEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
    }
}
