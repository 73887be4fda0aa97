/*
 * Fallback when a track's metadata cannot be read: it removes dialog 3 and opens dialog 2 with
 * only the item's title and description, all other track fields empty. The analytics label records
 * that this path was taken.
 */
package com.dradatec.karamna;

final class Audio72919$18 implements Runnable {
    final Audio72919 audio;
    final AudioItem item;

    Audio72919$18(Audio72919 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio72919.access$4900(audio);
        Audio72919.access$5100(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio72919.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.sendEvent("Audio","Show Track Info","Error (AssetFileDescriptor)");
    }
}
