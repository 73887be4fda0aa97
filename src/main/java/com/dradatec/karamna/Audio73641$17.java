/*
 * Metadata callback that closes dialog 3, fills the activity's track fields from the item and the
 * retrieved metadata, and then shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73641$17 implements MetadataCallback {
 Audio73641$17(Audio73641 audio, AudioItem item) {
     this.audio = audio;
     this.item = item;
 }
    
 @Override
 public final void onMetadataRetrieved(TrackMetadata metadata) {
     this.audio.removeDialog(3);
     this.audio.resetTrackInfo();
     this.audio.trackTitle = this.item.title;
     // Null metadata leaves artist, album and year as empty strings, so the dialog still opens
     // with only the title and description.
     if (metadata != null) {
         this.audio.trackArtist = metadata.artist;
         this.audio.trackAlbum = metadata.album;
         this.audio.trackYear = metadata.year;
     } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
     }
     this.audio.trackShoutcast = "";
     this.audio.trackDescription = this.item.description;
     this.audio.updateTrackInfoDisplay();
     this.audio.showingTrackInfo = true;
     this.audio.prepareTrackInfoDialog();
     this.audio.showDialog(2);
     Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }
    
 private final Audio73641 audio;
 private final AudioItem item; 
}
