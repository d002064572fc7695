/*
 * Keeps per-URL cache state in a LinkedHashMap ordered by access and evicts the least recently
 * accessed entry once the size passes capacity, deleting that entry's downloaded file. Setters
 * create an item for an unknown URL on demand, so any setter can cause an eviction, while getters
 * hand out copies. setStatus also reports to statusListener, and each file deletion on eviction is
 * reported to deleteListener. read and write move the whole map to and from a JSON array in
 * app-private storage, keeping the access order, and merge folds another map into this one.
 */
package com.norvirix.souratalkahf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URL, least recently used first. Past its capacity the eldest entry is
 * dropped and its downloaded file deleted. It reads itself from, and writes itself to, a JSON file
 * in the app's files dir.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * Capacity 0 and no listener: any entry put into it is evicted again right away by
     * removeEldestEntry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called by setStatus after the lock is released; when null, nobody is told.
     */
    public AudioCacheApi.StatusListener statusListener;
    /**
     * Told about each downloaded file removed on eviction; maps built by read have none.
     */
    public DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move a URL to the end
        // and the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put of a new key; with capacity 2, putting a third URL makes the
                // size 3, so the least recently accessed entry is dropped and removed.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                drop(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void drop(String url, CacheItem item) {
        // Only a downloaded item with a known path has a file to delete; the listener gets the
        // result of File.delete, which is false when the file was already gone.
        if (item.downloaded && item.path.length() > 0) {
            boolean deleted = new File(item.path).delete();
            if (deleteListener != null) {
                deleteListener.onDeleted(url, item.path, deleted);
            }
        }
    }

    /**
     * Returns the live item, creating a default one for an unknown URL; callers hold the lock, and
     * the put may evict another entry.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    /**
     * Takes the lock twice, so another thread can see the new progress before the new status.
     */
    public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * The listener is called after the lock is released.
     */
    public void setStatus(String url, CacheItem.Status status) {
        synchronized (this) {
            item(url).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        item(url).downloaded = downloaded;
    }

    public synchronized void setPath(String url, String path) {
        item(url).path = path;
    }

    /**
     * Returns a copy, so callers cannot change the map's items; an unknown URL gives a default
     * item with empty path, READY status and zero progress and is not added. get counts as an
     * access and moves the URL to the end of the eviction order.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * containsKey is not an access, so it leaves the eviction order alone.
     */
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * Each of these three accessors takes its own snapshot through getItem.
     */
    public boolean isDownloaded(String url) {
        return getItem(url).downloaded;
    }

    public String getPath(String url) {
        return getItem(url).path;
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    /**
     * The app's folder in external storage's shared Music directory.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "souratalkahf").getAbsolutePath();
    }

    /**
     * A file in the cache directory named from the URL's last path segment.
     */
    public String createPath(String url) {
        return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getAbsolutePath();
    }

    /**
     * Where the file of the URL is written while it downloads.
     */
    public String getTempPath(String url) {
        // A stored path wins; otherwise one is made from the URL, so a URL ending in /01.mp3 gives
        // Music/souratalkahf/01.mp3.part.
        String path = getPath(url);
        return tempPathOf(path.length() > 0 ? path : createPath(url));
    }

    /**
     * FileDownloader adds the same suffix for its temp file, so both agree on where a partial
     * download lives.
     */
    static String tempPathOf(String path) {
        return path + ".part";
    }

    /**
     * Adds the other map's entries; where both hold a URL, the downloaded entry wins.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and applied under this map's lock, so
        // the two locks are never held at once.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // A URL absent here is added; one present is replaced only when the other's copy
                // is downloaded and this one is not. New entries go at the end and can evict older
                // ones.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    public static AudioCacheMap read(Context context, String filename)
            throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads the whole file into memory; a missing file surfaces as FileNotFoundException from
        // openFileInput.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        // Built with the default capacity and no delete listener; if the file holds more entries
        // than that, the earliest are evicted while reading and their downloaded files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Objects are added in file order, which restores the access order write saved; a URL
            // listed twice keeps one entry with the later object's fields.
            CacheItem item = map.item(o.getString("url"));
            item.path = o.getString("path");
            item.downloaded = o.getBoolean("downloaded");
            // An unknown status name throws IllegalArgumentException; a missing key or wrong type
            // throws JSONException.
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
        }
        return map;
    }

    public synchronized void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterates in access order under the lock, so the file lists the least recently used
            // entries first.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("url", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so callers only handle IOException.
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
