/*
 * A Runnable fallback that closes dialog 3 and shows dialog 2 with track info built only from the
 * item. It blanks every other field, refreshes the views, marks track info as showing and logs the
 * error path to analytics.
 */
package com.dradatec.karamna;

final class Audio73929$18 implements Runnable {
    final Audio73929 outer;
    final AudioItem item;

    Audio73929$18(Audio73929 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);

        Audio73929.clearTrackInfo(this.outer);
        // Only the item's title and description are shown.
        String value = this.item.title;
        this.outer.trackInfoTitle = value;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        value = this.item.description;
        this.outer.trackInfoDescription = value;
        Audio73929.updateTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio73929.prepareTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
        // This label marks the error path, while the metadata callback logs "MediaMetadata" for
        // the same dialog.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
