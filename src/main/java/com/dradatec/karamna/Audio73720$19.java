/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73720$19 implements Runnable
{
	final Audio73720 outer;

	Audio73720$19(Audio73720 audio)
	{
		super();
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
