/*
 * Runnable that removes the waiting dialog and shows the unable_to_get_track_info message as a
 * long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	UnableToGetInfoRunnable(Audio96029 audio)
	{
		this.audio = audio;
	}
	
	final Audio96029 audio;
	
	@Override
	public final void run()
	{
		// dismiss spinner-style "please wait" activity indicator:
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		return;
	}
}
