/*
 * Runs an Android service that keeps an in-memory map from remote audio URLs to local files for
 * the current cache file, queues downloads, and reports each state change over local broadcasts.
 * Requests arrive through the bound AudioCacheApi methods or through start intents. Downloads,
 * loads, saves and updates of other files' caches go to the separate FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, whose local broadcasts return
 * to four inner receivers that update the map and re-broadcast under AudioCache action names. Maps
 * are kept per file name in a static registry, and currentFilename, savingFilename,
 * loadingFilename, pendingDownloads and downloadCount track the work in flight. onCreate must run
 * first, since it obtains the broadcast manager and registers the receivers that every other path
 * relies on.
 */
package com.norvirix.souratalkahf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument to every AudioCacheMap this class creates, so all
     * maps built here start with the same size of 1024.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static, so it belongs to the class rather than to one service instance, and maps registered
     * here outlive onDestroy. It stays null until the first registration, and findCache treats
     * null as an empty registry.
     */
    private static Map<String, AudioCacheMap> cacheInstances;

    /**
     * Registers or unregisters the map for a cache file name; a null map removes the entry,
     * because a ConcurrentHashMap cannot hold null values. A null or empty name is ignored, so no
     * map is ever stored under an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // The registry is created on the first registration rather than at class load.
        if (cacheInstances == null) {
            cacheInstances = new ConcurrentHashMap<>();
        }

        if (cacheInstances != null) {
            if (cache != null) {
                cacheInstances.put(filename, cache);
            } else {
                cacheInstances.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map is
     * stored under that name; callers use null to decide whether to create a new map.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheInstances != null) {
                return cacheInstances.get(filename);
            }
        }

        return null;
    }

    /**
     * Stores a true flag under "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; mergeAndDelete reads the same key and returns early when it is set, so a file
     * that was already merged or could not be found is not loaded again. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them can run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of queued downloads whose end has not yet been seen. showForegroundNotification
     * raises it; the downloader and updater receivers lower it, clamp it at zero and leave the
     * foreground state when it reaches zero.
     */
    private int downloadCount;

    /**
     * Optional extra observer; statusListener forwards each item status change to it after sending
     * the STATUS_CHANGE broadcast, and skips it when it is null.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Each call counts one more download and calls startForeground again with the same
     * notification id, so repeated downloads update one notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stamped when an item status changes or a load or merge completes; compared with lastSaveTime
     * in isChangedSinceSave. For example, a change at 1000 ms after a save at 900 ms means a save
     * is due.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file recorded in savingFilename.
     */
    private long lastSaveTime;

    /**
     * URLs handed to FileDownloader whose completion has not been handled yet. Created lazily and
     * set back to null whenever it empties, so every reader must accept null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Does nothing for a null or empty name, a null map, or a file already being saved. The intent
     * carries only the file name, so the map is registered under that name first; that
     * registration also keeps the map in the static registry after onDestroy clears the field.
     * startForegroundService lets the saver start while the app is in the background on newer
     * platforms.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null ||
                filename.equals(savingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, map);

        intent.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);

        // Only the most recently started save is tracked: if another file's save starts before
        // this one finishes, the SAVED broadcast for this file no longer matches and lastSaveTime
        // is not updated for it.
        savingFilename = filename;
        android.support.v4.content.ContextCompat.startForegroundService(this,
                intent);
    }

    /**
     * Empty when no save is being tracked; reset in onCreate, in onDestroy, and by the saver
     * receiver on SAVED, CANCELLED or ERROR for the tracked file.
     */
    private String savingFilename;

    /**
     * Reuses a registered in-memory map when one exists and re-attaches this service's listeners
     * to it. Otherwise it creates a new map, holding the current entries when merging, registers
     * it at once so repeated switches reuse it, and starts an asynchronous load. The LOADED broadcast only takes effect if this file is
     * still current.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap other = findCache(filename);
        if (other == null) {
            AudioCacheMap created = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // The new map takes in the entries of the map that was current before the switch, so
            // items queued before a file was chosen are not lost.
            if (merge && cache != null) {
                created.merge(cache);
            }
            cache = created;
            // Attached so status changes in the new map send broadcasts and stamp lastChangeTime.
            cache.statusListener = statusListener;
            registerCache(filename, cache);

            startLoader(filename);
        } else {
            other.deleteListener = deleteListener;
            other.statusListener = statusListener;
            // The other != cache check stops a map from being merged into itself when the
            // registered map is already the current one.
            if (merge && cache != null && other != cache) {
                other.merge(cache);
            }
            cache = other;
        }
        // Set last; the loader receiver accepts a plain LOADED broadcast only when its file name
        // equals currentFilename.
        currentFilename = filename;
    }

    /**
     * Saves the current map only when a change is newer than the last confirmed save; used on
     * destroy and when the download count drops to zero.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cache);

        }
    }

    /**
     * Does nothing for a null or empty name or when that file is already loading. loadingFilename
     * is set before the start and cleared by the loader receiver. Clearing a matching
     * pendingLoadFilename keeps the saver receiver from starting the same load a second time.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0 ||
                filename.equals(loadingFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        if (filename.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Empty when no load is being tracked; the loader receiver reports CANCELLED, FILE_NOT_FOUND
     * and ERROR only for the file stored here.
     */
    private String loadingFilename;

    /**
     * Sent when a download request finds the file already on disk, with the URL and local path, in
     * place of queuing a download.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.ALREADY_IN_CACHE");
        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.FROM_URI", url);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Announces a finished download with its URL and local path; also sent by the updater receiver
     * once another file's cache has been updated.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.DOWNLOADED");
        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.FROM_URI", url);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Sent after a file has been removed, either through the map's delete listener or after an
     * explicit deleteDownload.
     */
    final void broadcastDeleted(String url, String path) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.DELETED");
        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.FROM_URI", url);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Carries a cache file name rather than a URL; used when a save or a load is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.LOADED");
        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage,
     * which fills both.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.norvirix.souratalkahf.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.norvirix.souratalkahf.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.norvirix.souratalkahf.extra.FILE", file);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Passed to each map created here and re-attached whenever another map becomes current. A
     * failed deletion becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteListener, declared above, is already
     * set when this map is built. statusListener is declared below and would still be null here,
     * which is why onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(
            defaultCacheSize(),
            deleteListener);

    /**
     * Each item status change stamps lastChangeTime, so the next saveCurrentIfChanged writes the
     * map, then broadcasts STATUS_CHANGE with the status name and the URL in the FILE extra.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.norvirix.souratalkahf.extra.STATUS",
                    status.name());
            intent.putExtra("com.norvirix.souratalkahf.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Empty means no cache file has been chosen yet; switchCurrentFile merges the existing entries
     * only in that case.
     */
    private String currentFilename = "";
    /**
     * A load to run after the current save ends; each saver outcome starts it and clears it, and
     * startLoader clears it when it starts the same file.
     */
    private String pendingLoadFilename = "";

    /**
     * Null-safe for both the URL and the set, which is null whenever no download is pending.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change the same builder that the foreground
     * notification was built from. The "audio_cache" id matches the channel created in onCreate on
     * API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves unconditionally, unlike saveCurrentIfChanged; startSaver still drops the call if the
     * same file is already being saved.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * This and the other item setters do nothing once onDestroy has cleared the map.
     */
    @Override
    public final void setItemProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String url, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(url, progress, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setItemDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    /**
     * Returns an empty string when there is no map.
     */
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    /**
     * Same as startDownload without overwrite, without autoplay and without an autoplay intent.
     */
    @Override
    public final boolean downloadFile(String remoteUrl) {
        return startDownload(remoteUrl, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on disk, or newly queued; returns
     * false for a null or empty URL, a missing map, or storage that is not writable. If an entry
     * is marked downloaded but its file is gone, the call falls through and downloads it again.
     */
    public final boolean startDownload(String remoteUrl,
                                       boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent autoplayIntent) {
        if (isPending(remoteUrl)) {
            return true;
        }

        if (cache != null && remoteUrl != null && remoteUrl.length() > 0) {
            if (!overwrite && cache.isDownloaded(remoteUrl)) //already downloaded
            {
                String localPath = cache.getPath(remoteUrl);

                File f = new File(localPath);
                if (f.exists()) {
                    cache.setStatus(remoteUrl,
                            CacheItem.Status.READY);

                    broadcastAlreadyInCache(remoteUrl, localPath);

                    return true;
                }
            }

            if (StorageState.isWritable()) {
                // The foreground notification is shown, and downloadCount incremented, only for a
                // download that is queued, so each count is lowered by that download's broadcast.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(remoteUrl, CacheItem.Status.QUEUED);

                // Makes sure the cache directory exists before the downloader writes into it; the
                // mkdirs result is not checked.
                File parentDir = new File(cache.getDirectory());
                parentDir.mkdirs();

                // The path is created and stored in the map first, and TO_PATH is then read back
                // from the map, so the intent and the map agree on the target file.
                String localPath = cache.createPath(remoteUrl);
                cache.setPath(remoteUrl, localPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.norvirix.souratalkahf.extra.FROM_URI", remoteUrl);
                intent.putExtra("com.norvirix.souratalkahf.extra.TO_PATH", cache.getPath(remoteUrl));
                intent.putExtra("com.norvirix.souratalkahf.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.norvirix.souratalkahf.extra.AUTOPLAY", autoplay);
                // Ties the download to the file that is current now; the downloader receiver
                // compares it with currentFilename to learn whether the user has switched files
                // since.
                intent.putExtra("com.norvirix.souratalkahf.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.norvirix.souratalkahf.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.norvirix.souratalkahf.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.norvirix.souratalkahf.extra.OVERWRITE",
                        false);

                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.norvirix.souratalkahf.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);

                // Added after the start request; the DOWNLOADING broadcast adds the same URL
                // again, which a set ignores.
                addPendingDownload(remoteUrl);

                return true;
            }
        }

        return false;
    }

    /**
     * Creates the set on first use; adding a URL twice keeps one entry.
     */
    private void addPendingDownload(String remoteUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(remoteUrl);
    }

    /**
     * Returns true whenever storage is writable and the URL is marked downloaded, even if the
     * stored path is empty and nothing changes. A file still on disk is deleted on a background
     * task whose callback updates the map and broadcasts; a missing file only resets the flags,
     * without a broadcast.
     */
    @Override
    public final boolean deleteDownload(String remoteUrl) {
        if (cache != null && remoteUrl != null && remoteUrl.length() > 0) {
            if (StorageState.isWritable() && cache.isDownloaded(remoteUrl)) {
                final String path = cache.getPath(remoteUrl);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // Kept here, as onDestroy clears the field before the delete may end.
                        final AudioCacheMap map = cache;
                        new FileDeleteTask(result -> {
                            if (result) {
                                map.setDownloaded(remoteUrl, false);
                                map.setStatus(remoteUrl, CacheItem.Status.READY);
                                broadcastDeleted(remoteUrl, path);
                            } else {
                                broadcastErrorMessage(remoteUrl,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);
                    } else {
                        cache.setDownloaded(remoteUrl, false);
                        cache.setStatus(remoteUrl, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Loads an older cache file so its entries can be merged into the current map and the file
     * deleted. filename must not be null, since its length is read first. It is skipped when the
     * file was flagged as not found or merged, is empty, or is the current file. It does not go
     * through startLoader, so loadingFilename is untouched.
     */
    @Override
    public final void mergeAndDelete(String filename) {
        boolean checked = false;
        if (filename.length() > 0) {
            SharedPreferences prefs =
                    getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                checked = prefs.getBoolean("notfound_" + filename, checked);
            }
        }

        if (checked || filename.length() <= 0 || filename.equals(currentFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);
        intent.putExtra("com.norvirix.souratalkahf.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    /**
     * Saves the outgoing file before switching. The merge flag is true only when no file was
     * current, so entries gathered before the first switch are kept; switching between two named
     * files never merges. filename must not be null.
     */
    @Override
    public final void switchCurrentFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }

        // After onDestroy there is no map, so both the equality check and the save are skipped and
        // switchCache builds a fresh map.
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }

            if (currentFilename != null && currentFilename.length() > 0) {
                // Registered before the save so that switching back to this file later finds the
                // same map instead of loading it again.
                registerCache(currentFilename, cache);
                saveCache(currentFilename);
            }
        }

        switchCache(filename, (currentFilename == null || currentFilename.length() <= 0));
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    @Override
    public final CacheItem getCacheItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isInCache(String url) {
        if (cache != null) {
            return cache.contains(url);
        }
        return false;
    }

    @Override
    public final boolean isAvailable(String url) {
        if (cache != null) {
            return cache.isDownloaded(url);
        }
        return false;
    }

    /**
     * Acts only on items that are QUEUED or DOWNLOADING. The downloader reports the outcome with a
     * CANCELLED broadcast, and the receiver handling it lowers downloadCount.
     */
    @Override
    public final void cancelDownload(String remoteUrl) {
        if (cache != null && remoteUrl != null && remoteUrl.length() > 0) {
            CacheItem.Status status = cache.getStatus(remoteUrl);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.norvirix.souratalkahf.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);


                cancelIntent.putExtra("com.norvirix.souratalkahf.extra.FROM_URI", remoteUrl);
                cancelIntent.putExtra("com.norvirix.souratalkahf.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.norvirix.souratalkahf.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns the stored local path, or an empty string when there is no map.
     */
    @Override
    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }

        return "";
    }

    /**
     * Returns the map's temporary path for the URL, or an empty string when there is no map.
     */
    @Override
    public final String getTempPath(String url) {
        if (cache != null) {
            return cache.getTempPath(url);
        }

        return "";
    }

    /**
     * Clients get a ServiceBinder wrapping this service and call it through the AudioCacheApi
     * methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Obtains the broadcast manager, creates the notification channel, replaces a missing or EMPTY
     * map, attaches statusListener, and registers the four receivers; every other path depends on
     * these steps.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager =
                (android.app.NotificationManager)
                        getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this one has low importance, is hidden on
        // the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The EMPTY map is replaced so the service always starts with a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Listens for FileDownloader's DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR
        // broadcasts; the receiver filters them by cache file name and URL.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.norvirix.souratalkahf.FileDownloader.broadcast.DOWNLOADED");
            String ACTION_DOWNLOADING = "com.norvirix.souratalkahf.FileDownloader.broadcast.DOWNLOADING";
            downloadedFilter.addAction(ACTION_DOWNLOADING);
            String ACTION_PROGRESS = "com.norvirix.souratalkahf.FileDownloader.broadcast.PROGRESS";
            downloadedFilter.addAction(ACTION_PROGRESS);
            String ACTION_CANCELLED = "com.norvirix.souratalkahf.FileDownloader.broadcast.CANCELLED";
            downloadedFilter.addAction(ACTION_CANCELLED);
            String ACTION_ERROR = "com.norvirix.souratalkahf.FileDownloader.broadcast.ERROR";
            downloadedFilter.addAction(ACTION_ERROR);
            downloadedFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        // Listens for the saver's SAVED, CANCELLED and ERROR results and clears the tracked save
        // name.
        if (saverReceiver == null) {
            IntentFilter saverFilter =
                    new IntentFilter(
                            "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.SAVED");
            String ACTION_CANCELLED =
                    "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.CANCELLED";
            saverFilter.addAction(ACTION_CANCELLED);
            String ACTION_ERROR =
                    "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.ERROR";
            saverFilter.addAction(ACTION_ERROR);
            saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }

        // Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR results and clears
        // the tracked load name.
        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                    new IntentFilter(
                            "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.LOADED");
            String ACTION_NOT_FOUND =
                    "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            loaderFilter.addAction(ACTION_NOT_FOUND);
            String ACTION_CANCELLED =
                    "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.CANCELLED";
            loaderFilter.addAction(ACTION_CANCELLED);
            String ACTION_ERROR =
                    "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.ERROR";
            loaderFilter.addAction(ACTION_ERROR);
            loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Listens for the updater's results for downloads that belong to a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                    new IntentFilter(
                            "com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.SAVED");
            String ACTION_CANCELLED =
                    "com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.CANCELLED";
            updaterFilter.addAction(ACTION_CANCELLED);
            String ACTION_ERROR =
                    "com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.ERROR";
            updaterFilter.addAction(ACTION_ERROR);
            updaterFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no callback can reach the map after it is cleared. The
     * save runs before the map is dropped; startSaver registers the map in the static registry, so
     * it survives the field being set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    /**
     * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when no file name is given; with neither set, startSaver and
     * startLoader ignore the empty name.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.norvirix.souratalkahf.AudioCache.action.START")) {
        } else if (action.equals("com.norvirix.souratalkahf.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, a change at 500 ms and a last save at 800 ms mean no save;
            // without the flag the save always runs.
            if (!intent.getBooleanExtra("com.norvirix.souratalkahf.extra.ONLY_IF_CHANGED", false) ||
                    isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.norvirix.souratalkahf.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }

            startLoader(filename);
        } else if (action.equals("com.norvirix.souratalkahf.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.norvirix.souratalkahf.AudioCache.action.DOWNLOAD")) {
            String remoteUrl = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
            startDownload(remoteUrl,
                    intent.getBooleanExtra("com.norvirix.souratalkahf.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra("com.norvirix.souratalkahf.extra.AUTOPLAY",
                            false),
                    intent.getParcelableExtra("com.norvirix.souratalkahf.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.norvirix.souratalkahf.AudioCache.action.DELETE")) {
            String remoteUrl = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
            deleteDownload(remoteUrl);
        }

        // START_NOT_STICKY means the system does not recreate the service with a null intent
        // after killing it, so the intent and its action read above can be assumed non-null.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Acts only on results for the file in savingFilename, so results for an older save are
     * ignored. Each matching outcome clears savingFilename and starts any load that was waiting
     * for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvirix.souratalkahf.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (filename.equals(savingFilename)) {
                    // The save time is taken when the result arrives, so any change stamped before
                    // this moment, including during the save, now counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent messageIntent = new Intent();
                    messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.SAVED");
                    messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    messageIntent.putExtra("com.norvirix.souratalkahf.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(messageIntent);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.norvirix.souratalkahf.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.norvirix.souratalkahf.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                if (filename == null) {
                    return;
                } else if (filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load: a plain load of the current file, and a merge-and-delete load of
     * an older file, marked by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvirix.souratalkahf.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.norvirix.souratalkahf.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded old map becomes the current map: listeners move to it,
                            // the previous entries are merged in, it is registered under the
                            // current file name, and the old file's registry entry and stored file
                            // are removed.
                            AudioCacheMap other = AudioCacheService.findCache(filename);
                            if (other != null) {
                                // the loaded old cache takes over the current entries
                                other.deleteListener = deleteListener;
                                other.statusListener = statusListener;
                                if (other != cache && cache != null) {
                                    other.merge(cache);
                                }

                                cache = other;
                                AudioCacheService.registerCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is stored.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // The delete result is not used; the not-found flag below
                                    // stops another merge attempt either way.
                                    new FileDeleteTask(result -> {
                                    }).execute(path);
                                }

                                // Flagging the old file makes later mergeAndDelete calls for it
                                // return early.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && cacheInstances != null) {
                                    cacheInstances.remove(filename);
                                }

                                merged = true;
                            }
                        }
                        // Only a completed merge stamps a change, so the merged map is saved
                        // later, and only then is LOADED broadcast.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.norvirix.souratalkahf.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.norvirix.souratalkahf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                // In merge mode the file is flagged so it is not tried again, and no error is
                // broadcast.
                if (intent.getBooleanExtra("com.norvirix.souratalkahf.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            } else if ("com.norvirix.souratalkahf.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.norvirix.souratalkahf.extra.FILENAME");
                // A merge-mode load error is ignored without setting a flag, so a later
                // mergeAndDelete call may retry it.
                if (intent.getBooleanExtra("com.norvirix.souratalkahf.extra.MERGE_AND_DELETE", false)) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * currentCache tells whether a download was started for the file that is still current;
     * otherwise the event is used only if the current map also holds the URL. The map is used
     * without a null check because onDestroy unregisters this receiver before clearing it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.norvirix.souratalkahf.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache = (audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFilename));
            String ACTION_DOWNLOADING =
                    "com.norvirix.souratalkahf.FileDownloader.broadcast.DOWNLOADING";
            // Marks the item as downloading, records it as pending and relays the event under the
            // AudioCache action name.
            if (ACTION_DOWNLOADING.equals(action)) {
                String fromUri = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.norvirix.souratalkahf.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(fromUri);

                        Intent messageIntent = new Intent();
                        messageIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.DOWNLOADING");
                        messageIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra("com.norvirix.souratalkahf.extra.FROM_URI", fromUri);
                        messageIntent.putExtra("com.norvirix.souratalkahf.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(messageIntent);
                    }
                }
            }

            if ("com.norvirix.souratalkahf.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.norvirix.souratalkahf.extra.TO_PATH");

                        cache.setDownloaded(fromUri, true);

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // Starts playback through the caller's PendingIntent; a PendingIntent that
                        // has been cancelled is ignored.
                        if (intent.getBooleanExtra("com.norvirix.souratalkahf.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.norvirix.souratalkahf.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the URL is removed from the pending set, because the
                        // removal would make isPending return false.
                        boolean decrement = currentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            --downloadCount;
                            if (downloadCount <= 0) {
                                downloadCount = 0;

                                saveCurrentIfChanged();

                                //hide notif
                                stopForeground(true);
                            }
                        }
                    }

                    //start updater
                    if (!currentCache) {
                        // A download started for another cache file is handed to the updater
                        // together with that file's name, URL and path; the updater receiver later
                        // sends DOWNLOADED and lowers the count if the URL is still pending.
                        String toPath = intent.getStringExtra("com.norvirix.souratalkahf.extra.TO_PATH");

                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent(
                                    "com.norvirix.souratalkahf.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);

                            // Copies every downloader extra, including the autoplay flag and
                            // intent, into the update request before setting its own keys.
                            if (intent != null) updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.norvirix.souratalkahf.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.norvirix.souratalkahf.extra.KEY", fromUri);
                            updateIntent.putExtra("com.norvirix.souratalkahf.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            } else if ("com.norvirix.souratalkahf.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!currentCache && !cache.contains(url)) {
                    return;
                }

                // Both values default to 0 when missing, and setProgress(0, 0, false) shows no
                // bar; the byte counts are narrowed to int for the notification.
                long current = intent.getLongExtra("com.norvirix.souratalkahf.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.norvirix.souratalkahf.extra.TOTAL_BYTES", 0);
                String localPath = intent.getStringExtra("com.norvirix.souratalkahf.extra.TO_PATH");

                String file = "";
                if (localPath != null) {
                    // Takes the text after the last '/' or, failing that, the last '\\'; for
                    // example "/data/cache/a.mp3" gives "a.mp3", and a path without separators is
                    // used whole.
                    int p = localPath.lastIndexOf('/');
                    if (p < 0) {
                        p = localPath.lastIndexOf('\\');
                    }
                    if (p >= 0) {
                        file = localPath.substring(p + 1);
                    } else {
                        file = localPath;
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(file)
                        .setProgress((int) total, (int) current, false)
                        .build();

                // Posted with the same id as the foreground notification, so it updates that
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.norvirix.souratalkahf.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!currentCache && !cache.contains(url)) {
                    return;
                }

                // The status is set for any matching URL, but the count is lowered only for a
                // download that belongs to the current file or is still pending.
                cache.setStatus(url,
                        CacheItem.Status.CANCELLED);

                if (currentCache || isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.norvirix.souratalkahf.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.FROM_URI");
                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!currentCache && !cache.contains(url)) {
                    return;
                }

                // The downloader's message is relayed in the FILE extra when present; otherwise a
                // plain error without a message is sent.
                cache.setStatus(url,
                        CacheItem.Status.ERROR);

                String errorMessage = intent.getStringExtra("com.norvirix.souratalkahf.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.norvirix.souratalkahf.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.norvirix.souratalkahf.extra.FILE", errorMessage);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // As with a cancel, only a current-file or pending download is removed and counted
                // down, and reaching zero saves changes and leaves the foreground.
                if (currentCache || isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results of updating another cache file's stored entry after its download finished.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.norvirix.souratalkahf.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.norvirix.souratalkahf.extra.AUTOPLAY", false);
                // The autoplay extras come from the intent the updater received, so playback can
                // start even though the download was not for the current file.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.norvirix.souratalkahf.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }

                // The isPending check keeps the count from dropping twice for a URL the downloader
                // receiver has already counted down; DOWNLOADED is broadcast either way.
                if (isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(url, toPath);

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveCurrentIfChanged();

                        //hide notif
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(url, toPath);
                }

            } else if ("com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }

                // A cancelled update only releases the pending entry and the count; no broadcast
                // is sent.
                if (isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveCurrentIfChanged();

                        //hide notif
                        stopForeground(true);
                    }
                }

            } else if ("com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.norvirix.souratalkahf.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }

                // A failed update likewise only releases the pending entry and the count, with no
                // error broadcast.
                if (isPending(url)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;

                        saveCurrentIfChanged();

                        //hide notif
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
