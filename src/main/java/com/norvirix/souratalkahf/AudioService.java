/*
 * Holds at most one MediaPlayer taken from a LoadedTrack and runs as a foreground service while it
 * plays, with a low-importance notification titled with the track and showing the current
 * playlist's title. The playlist sits in a static volatile field set through two static hooks, so
 * it can be updated without a bound instance and read in play. Playback ending, a new track
 * starting, or the service being destroyed releases the player and removes the notification.
 */
package com.norvirix.souratalkahf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

/**
 * Plays the track it is handed in the foreground, with a notification naming the track and the
 * current playlist.
 */
public class AudioService extends Service {
    /**
     * Set by onPlaylistLoaded and onPlaylistExpanded; while still null, the notification text is
     * empty.
     */
    private static volatile Playlist currentPlaylist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; audio_player is the channel id play
        // posts to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_player",
                            getString(R.string.audio_player_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Plays the track in place of the one playing, if any.
     */
    public void play(LoadedTrack track, String title) {
        // Releases any earlier player first, so only one plays at a time.
        release();
        player = track.player;
        // When the track ends, release frees the player and takes the service out of the
        // foreground.
        player.setOnCompletionListener(mp -> release());
        player.start();
        Playlist playlist = currentPlaylist;
        startForeground(R.id.audio_playback_notification,
                new NotificationCompat.Builder(this, "audio_player")
                        .setContentTitle(title)
                        .setContentText(playlist != null ? playlist.title : "")
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setOngoing(true)
                        .build());
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            // Only runs when a player existed, so a second release call does nothing.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
