package com.norvirix.souratalkahf;

/**
* Callback for loading a track; passes the loaded track to the activity and remembers the path of a track that
* failed as unplayable or not found.
*/
final class PlayTrackListener
implements TrackLoader.LoadListener {
    final Audioplayer_1605883570_247a4e28df activity;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        // The item captured at creation is passed along, so the track stays tied to the request
        // that started it.
        activity.handleTrackLoaded(item, track);
    }

    @Override
	public final void onTrackError(String path, int errorCode)
    {
        // Only these two codes are recorded; any other code leaves failedTrackPath unchanged.
        if (errorCode == TrackLoader.ERROR_UNPLAYABLE || errorCode == TrackLoader.ERROR_NOT_FOUND)
        {
            activity.failedTrackPath = path;
        }
    }

    PlayTrackListener(Audioplayer_1605883570_247a4e28df activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
