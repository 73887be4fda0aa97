/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73641$19 implements Runnable {
 Audio73641$19(Audio73641 audio) {
     this.audio = audio;
 }
    
 @Override
 public final void run() {
     this.audio.removeDialog(3);
     Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
 }
    
 private final Audio73641 audio; 
}
