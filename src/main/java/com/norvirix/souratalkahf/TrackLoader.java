/*
 * Checks that a path names an existing file, then prepares a MediaPlayer on it synchronously on
 * the calling thread. It reports either the ready player or an error code, making exactly one
 * listener call per load.
 */
package com.norvirix.souratalkahf;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Prepares a track's file for playing with MediaPlayer.
 */
public final class TrackLoader {
    /** The file does not exist. */
    public static final int ERROR_NOT_FOUND = -1;
    /** The file can't be played. */
    public static final int ERROR_UNPLAYABLE = -3;

    public interface LoadListener {
        void onTrackLoaded(LoadedTrack track);

        void onTrackError(String path, int errorCode);
    }

    private TrackLoader() {
    }

    public static void load(String path, LoadListener listener) {
        // A null path, a missing path and a directory all report ERROR_NOT_FOUND.
        if (path == null || !new File(path).isFile()) {
            listener.onTrackError(path, ERROR_NOT_FOUND);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            // Frees the player before reporting, because the listener never receives it on this
            // path.
            player.release();
            listener.onTrackError(path, ERROR_UNPLAYABLE);
            return;
        }
        listener.onTrackLoaded(new LoadedTrack(path, player));
    }
}
