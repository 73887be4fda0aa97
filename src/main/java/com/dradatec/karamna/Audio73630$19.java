package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73630$19
	implements Runnable {
	Audio73630$19(Audio73630 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio73630 audio;
}
