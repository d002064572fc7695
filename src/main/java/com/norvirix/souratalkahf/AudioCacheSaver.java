/*
 * Saves a cache map that AudioCacheService keeps registered under a filename, running each save as
 * a foreground service with a shared work notification. The result goes out as a local SAVED or
 * ERROR broadcast carrying the filename, and workNotification is also used by AudioCacheUpdater.
 */
package com.norvirix.souratalkahf;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the cache's foreground workers show while they write, on the channel
     * AudioCacheService creates.
     */
    static Notification workNotification(Context context) {
        // Uses the audio_cache channel id; setOnlyAlertOnce keeps a re-posted notification from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The notification is posted before the write and removed only after the result broadcast.
        startForeground(R.id.audio_download_notification, workNotification(this));
        String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
        String result = "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap map = AudioCacheService.findCache(filename);
        try {
            // An unregistered filename becomes an IOException, so it ends in the same ERROR
            // broadcast as a failed write.
            if (map == null) {
                throw new IOException("No cache is registered as " + filename);
            }
            map.write(this, filename);
        } catch (IOException e) {
            result = "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.ERROR";
        }
        Intent message = new Intent(result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        stopForeground(true);
    }
}
