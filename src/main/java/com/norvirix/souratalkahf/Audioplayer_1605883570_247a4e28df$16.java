package com.norvirix.souratalkahf;

/**
* Callback for loading a track; passes the loaded track to the activity and remembers the path of a track that
* failed with error code -3 or -1.
*/
final class Audioplayer_1605883570_247a4e28df$16
implements TrackLoader.LoadListener {
    final Audioplayer_1605883570_247a4e28df this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        // The item captured at creation is passed along, so the track stays tied to the request
        // that started it.
        this$0.handleTrackLoaded(val$item, track);
    }

    @Override
	public final void onTrackError(String path, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.failedTrackPath = path;
        }
    }

    Audioplayer_1605883570_247a4e28df$16(Audioplayer_1605883570_247a4e28df this$0, final AudioItem paramItem)
    {
        this.this$0 = this$0;
        val$item = paramItem;
    }
}
