package com.dradatec.karamna;

/**
 * Shows the dialog with only the item's title and description. As in the metadata path, the dialog
 * is prepared after the fields are set.
 */
final class Audio73641$18 implements Runnable {
 Audio73641$18(Audio73641 audio, AudioItem item) {
     this.audio = audio;
     this.item = item;
 }
    
 @Override
 public final void run() {
     this.audio.removeDialog(3);
     this.audio.resetTrackInfo();
     this.audio.trackTitle = this.item.title;
     this.audio.trackArtist = "";
     this.audio.trackAlbum = "";
     this.audio.trackYear = "";
     this.audio.trackShoutcast = "";
     this.audio.trackDescription = this.item.description;
     this.audio.updateTrackInfoDisplay();
     this.audio.showingTrackInfo = true;
     this.audio.prepareTrackInfoDialog();
     this.audio.showDialog(2);
     Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
 }
    
 private final Audio73641 audio;
 private final AudioItem item; 
}
