package com.dradatec.karamna;

import android.widget.Toast;

// Referenced classes of package com.dradatec.karamna:
//            Audio73469

final class Audio73469$19 implements Runnable
{
	final Audio73469 audio;

    Audio73469$19(Audio73469 audio)
    {
    	this.audio = audio;
    }

    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed and no track info is shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
