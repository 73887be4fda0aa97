/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio72235$19
	implements Runnable
{
	final Audio72235 audio;
	
	Audio72235$19(Audio72235 audioActivity)
	{
		audio = audioActivity;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
