package com.norvirix.souratalkahf;

import android.widget.Toast;

/**
* Removes the pending dialog and shows a message that the track info could not be retrieved.
*/
final class TrackInfoErrorRunnable
implements Runnable {
    final Audioplayer_1605883570_247a4e28df activity;

    @Override
    public final void run()
    {
        // Dialog 3 is removed here as it is in the success paths, so it does not stay open after a
        // failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorRunnable(Audioplayer_1605883570_247a4e28df activity)
    {
        this.activity = activity;
    }
}
