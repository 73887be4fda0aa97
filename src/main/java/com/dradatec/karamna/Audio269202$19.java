/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained, with the owner as the toast's Context.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio269202$19 implements Runnable {
    final Audio269202 owner;

    Audio269202$19(Audio269202 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG)
             .show();        
    }
}
