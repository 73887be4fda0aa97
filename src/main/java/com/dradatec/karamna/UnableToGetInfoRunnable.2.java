/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
    final Audio73722 owner;

    UnableToGetInfoRunnable(final Audio73722 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
