/*
 * Metadata callback for one AudioItem that closes the buffering dialog, fills the track-info
 * fields of Audio73931 and opens the track-info dialog.
 */
package com.dradatec.karamna;

final class Audio73931$17 implements MetadataCallback {
    final Audio73931 audio;
    final AudioItem item;
    Audio73931$17(Audio73931 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
        @Override
        public final void onMetadata(TrackMetadata metadata) {
                    // Dialog 3: buffering
                    audio.removeDialog(3); 
                    audio.initiateTrackInfo();
                    audio.trackInfoTitle =  item.title;
                
                    // With null metadata the artist, album and year are set to empty strings, so
                    // the dialog shows blanks and not old values.
                    if (metadata != null) {
                      audio.trackInfoArtist = metadata.artist;
                      audio.trackInfoAlbum = metadata.album;
                      audio.trackInfoYear = metadata.year;
                    } else {
                        audio.trackInfoArtist = "";
                        audio.trackInfoAlbum = "";
                        audio.trackInfoYear = "";
                    }
                // Cleared before initiateShoutcast runs, so no earlier value is carried into it.
                audio.trackInfoShoutcast = ""; 
                audio.trackInfoDescription = item.description;
                audio.initiateShoutcast();
                audio.showingTrackInfo = true;
                // The fields are set before the dialog is built and shown, so it shows this item.
                audio.initiateDialog();
                // Dialog 2: track info
                audio.showDialog(2);
                Analytics.trackEvent("Audio", "Show Track Info","MediaMetadata");
                }
            }
