package com.norvirix.souratalkahf;

/**
 * Receives a track's tags on the main thread; the info is null when the file has none.
 */
public interface TrackInfoCallback {
    /**
     * Not called when reading fails; retrieve runs its error runnable then.
     */
    void onTrackInfo(TrackInfo info);
}
