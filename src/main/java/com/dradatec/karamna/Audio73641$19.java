package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73641$19 implements Runnable {
 Audio73641$19(Audio73641 audio) {
     this.audio = audio;
 }
    
 @Override
 public final void run() {
     // Removes dialog 3 without showing the info dialog.
     this.audio.removeDialog(3);
     // Duration 1 equals Toast.LENGTH_LONG.
     Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
 }
    
 private final Audio73641 audio; 
}
