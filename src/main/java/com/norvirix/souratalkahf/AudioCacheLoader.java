/*
 * Loads a cache map from its JSON file in app storage on the IntentService worker thread and
 * registers it with AudioCacheService under the same filename, then broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR with that filename.
 */
package com.norvirix.souratalkahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
        String result = "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.LOADED";
        try {
            // Registration happens only after the whole file has been read and parsed without
            // error.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.ERROR";
        }
        Intent message = new Intent(result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);
        // MERGE_AND_DELETE is echoed back unchanged, false when absent, for the receiver of the
        // result to act on.
        message.putExtra("com.norvirix.souratalkahf.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.norvirix.souratalkahf.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
