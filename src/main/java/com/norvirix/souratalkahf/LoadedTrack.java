/*
 * Pairs a file path with the MediaPlayer that TrackLoader prepared for it, so a listener receives
 * both together.
 */
package com.norvirix.souratalkahf;

import android.media.MediaPlayer;

/**
 * A track's file prepared for playing.
 */
public class LoadedTrack {
    public final String path;
    public final MediaPlayer player;

    public LoadedTrack(String path, MediaPlayer player) {
        this.path = path;
        this.player = player;
    }
}
