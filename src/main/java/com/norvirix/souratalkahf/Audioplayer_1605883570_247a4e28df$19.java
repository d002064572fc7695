package com.norvirix.souratalkahf;

import android.widget.Toast;

/**
* Removes the pending dialog and shows a message that the track info could not be retrieved.
*/
final class Audioplayer_1605883570_247a4e28df$19
implements Runnable {
    final Audioplayer_1605883570_247a4e28df this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1605883570_247a4e28df$19(Audioplayer_1605883570_247a4e28df this$0)
    {
        this.this$0 = this$0;
    }
}
