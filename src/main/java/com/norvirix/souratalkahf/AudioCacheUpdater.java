/*
 * Handles SET_DOWNLOADED by recording a download's path, downloaded flag and DOWNLOADED status for
 * one URL in the named cache file and writing it back, inside a foreground notification. It uses
 * the map registered under that filename when there is one, otherwise reads the file, and starts
 * an empty map when the file does not exist. Success is broadcast as SAVED with all of the
 * request's extras; failure as ERROR carrying only KEY.
 */
package com.norvirix.souratalkahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is no longer current, and writes that file.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored without going foreground.
        if (!"com.norvirix.souratalkahf.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_download_notification, AudioCacheSaver.workNotification(this));
        String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.KEY");
        Intent message = new Intent("com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.SAVED");
        // SAVED carries every extra of the request, including KEY, PATH and the cache filename.
        message.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the new map holds only this URL, so the
                    // write creates the file with one item.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setPath(url, intent.getStringExtra("com.norvirix.souratalkahf.extra.PATH"));
            map.setDownloaded(url, true);
            // A map read from file has no status listener, so here setStatus only changes the
            // item.
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            message = new Intent("com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.ERROR");
            message.putExtra("com.norvirix.souratalkahf.extra.KEY", url);
        }
        message.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
        stopForeground(true);
    }
}
