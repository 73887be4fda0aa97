/*
 * Runnable that shows the track info when no metadata is available, taking only the title and
 * description from the audio item and blanking every other field. It logs the analytics event as
 * an AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio74383$18 implements Runnable {
    private final Audio74383 audio;
    private final AudioItem item;

    Audio74383$18(Audio74383 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
            }

    @Override
    public final void run() {
            this.audio.removeDialog(3);
            Audio74383.clearTrackInfoDialog(this.audio);

            this.audio.trackInfoTitle = this.item.title;
            // These are the same blanks that the metadata callback uses for a null result.
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;

            Audio74383.refreshTrackInfoView(this.audio);
            this.audio.showingTrackInfo = true;
            Audio74383.updateTrackInfoState(this.audio);
            this.audio.showDialog(2);

            Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
