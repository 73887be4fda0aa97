/*
 * Shows the track-info dialog for an audio item when no metadata is available: only the title and
 * description come from the item, every other field is set empty, and the analytics label marks
 * the AssetFileDescriptor error path.
 */
package com.dradatec.karamna;

final class Audio133934$18 implements Runnable {
    final Audio133934 outer;
    final AudioItem item;

    Audio133934$18(Audio133934 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackInfoView();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoHeader();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
