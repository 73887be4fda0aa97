/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing artist, album, year and shoutcast. It records an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio73808$18
implements Runnable {
    final Audio73808 audio;
    final AudioItem item;
    
    Audio73808$18(Audio73808 activity, AudioItem audioItem) {
        super();
        this.audio = activity;
        this.item = audioItem;
    }
    
    @Override
public final void run() {
        this.audio.removeDialog(3);
        Audio73808.clearTrackInfo(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio73808.updateTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio73808.prepareTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
