/*
 * Tests the audio cache through AudioCacheService's bound AudioCacheApi and through started
 * Intents, with AppHost running queued services, workers and tasks until idle. The tests cover
 * saving only on change, loading, switching files, merging, deleting downloads, answers for
 * unknown URLs, least-recently-used eviction in AudioCacheMap, and the order of error broadcasts.
 */
package com.norvirix.souratalkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for Intent extra keys, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.norvirix.souratalkahf.extra.";
    /**
     * Cache keys; the name after the last slash names local files, as in two.mp3.part for TWO's
     * temp path.
     */
    private static final String ONE = "http://127.0.0.1/one.mp3";
    private static final String TWO = "http://127.0.0.1/two.mp3";
    private static final String OLD = "http://127.0.0.1/old.mp3";
    /**
     * Each test gets a new host, which clears the static cache registry and broadcast manager
     * first.
     */
    private final AppHost host = new AppHost();
    private AudioCacheService cache;
    private AudioCacheApi api;

    @Before
    public void setUp() {
        cache = host.service(AudioCacheService.class);
        api = (AudioCacheApi) ((ServiceBinder<?>) cache.onBind(new Intent())).getService();
    }

    /**
     * Starts the service with the given action suffix, then settles so that the work has finished
     * before the asserts.
     */
    private void start(String action, String filename, boolean onlyIfChanged) {
        host.app.startService(new Intent("com.norvirix.souratalkahf.AudioCache.action." + action, null,
                host.app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged));
        host.settle();
    }

    /** Writes a cache file holding OLD downloaded at a file that exists. */
    private File writeOldFile(String filename) throws Exception {
        // Writes an empty audio file and a capacity-10 map that marks OLD as downloaded at that
        // file.
        File audio = new File(api.getCacheDirectory(), "old.mp3");
        audio.getParentFile().mkdirs();
        new FileOutputStream(audio).close();
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath(OLD, audio.getPath());
        old.setDownloaded(OLD, true);
        old.write(host.app, filename);
        return audio;
    }

    @Test
    public void savesOnlyIfChangedAndLoadsTheCurrentFile() throws Exception {
        api.switchCurrentFile("saved.json");
        host.settle();
        api.setItemStatus(ONE, CacheItem.Status.QUEUED);
        api.setItemProgressStatus(TWO, 40, CacheItem.Status.ERROR);
        // The two changes since the switch are written with onlyIfChanged true, including TWO's
        // progress of 40 under ERROR status.
        start("SAVE_CACHE", "", true);
        AudioCacheMap saved = AudioCacheMap.read(host.app, "saved.json");
        assertEquals(CacheItem.Status.QUEUED, saved.getStatus(ONE));
        assertEquals(40, saved.getItem(TWO).progress);

        File file = host.app.getFileStreamPath("saved.json");
        assertTrue(file.delete());
        // Nothing has changed since the last save, so no file is written; the forced save below
        // writes it again.
        start("SAVE_CACHE", "", true);
        assertFalse(file.exists());
        start("SAVE_CACHE", "", false);
        assertTrue(file.exists());

        writeOldFile("saved.json");
        // An empty filename loads the current file; the entries already in memory (ONE, TWO) stay
        // alongside the loaded OLD.
        start("LOAD_CACHE", "", false);
        assertTrue(api.isAvailable(OLD));
        assertTrue(api.isInCache(ONE));
        assertTrue(api.isInCache(TWO));
    }

    @Test
    public void switchingKeepsEachFileApartAndTheFirstSwitchKeepsEarlierEntries() throws Exception {
        api.setItemStatus(ONE, CacheItem.Status.READY);
        // The first switch keeps ONE, which was set before any file was current.
        api.switchCurrentFile("first.json");
        host.settle();
        assertTrue(api.isInCache(ONE));
        api.setItemStatus(TWO, CacheItem.Status.READY);

        // Switching writes TWO into first.json and drops ONE from memory; switching back restores
        // both.
        api.switchCurrentFile("second.json");
        host.settle();
        assertFalse(api.isInCache(ONE));
        assertTrue(AudioCacheMap.read(host.app, "first.json").contains(TWO));

        api.switchCurrentFile("first.json");
        host.settle();
        assertTrue(api.isInCache(ONE));
        assertTrue(api.isInCache(TWO));
    }

    @Test
    public void mergesAndDeletesAnOldFileThenDeletesItsDownload() throws Exception {
        api.switchCurrentFile("current.json");
        host.settle();
        api.setItemStatus(ONE, CacheItem.Status.READY);
        File audio = writeOldFile("old.json");
        api.mergeAndDelete("old.json");
        host.settle();
        assertTrue(api.isAvailable(OLD));
        assertTrue(api.isInCache(ONE));
        assertFalse(host.app.getFileStreamPath("old.json").exists());
        // OLD is already downloaded, so downloadFile returns true without a foreground
        // notification.
        assertTrue(api.downloadFile(OLD));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        api.mergeAndDelete("never.json");
        host.settle();
        // A repeat merge of a missing file, made before settling, must start no service.
        api.mergeAndDelete("never.json");
        assertNull(shadowOf(host.app).getNextStartedService());

        Recorder recorder = new Recorder(host.app, "com.norvirix.souratalkahf.AudioCache.broadcast.DELETED");
        assertTrue(api.deleteDownload(OLD));
        host.settle();
        assertEquals(List.of("DELETED"), recorder.names());
        assertFalse(audio.exists());
        assertFalse(api.isAvailable(OLD));
        // Deleting removes the file and its availability but keeps the entry as READY; a second
        // delete returns false.
        assertEquals(CacheItem.Status.READY, api.getCacheItem(OLD).status);
        assertFalse(api.deleteDownload(OLD));
    }

    @Test
    public void answersQueriesForKnownAndUnknownUrls() {
        api.setItemStatus(ONE, CacheItem.Status.QUEUED);
        api.setItemProgress(ONE, 7);
        assertEquals(7, api.getCacheItem(ONE).progress);
        // An unknown URL gives a READY item that is not in the cache and has an empty path.
        assertEquals(CacheItem.Status.READY, api.getCacheItem(TWO).status);
        assertFalse(api.isInCache(TWO));
        assertEquals("", api.getFilePath(TWO));
        assertTrue(api.getCacheDirectory().endsWith("/Music/souratalkahf"));
        assertEquals(new File(api.getCacheDirectory(), "two.mp3.part").getPath(), api.getTempPath(TWO));
    }

    @Test
    public void dropsTheLeastRecentlyUsedEntryAndItsFilePastTheCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records the URL of each evicted entry and whether it was
        // downloaded.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, done) -> deleted.add(url + " " + done));
        File audio = File.createTempFile("one", ".mp3");
        map.setPath(ONE, audio.getPath());
        map.setDownloaded(ONE, true);
        map.setStatus(TWO, CacheItem.Status.READY);
        // Touching ONE makes TWO the least recently used, so adding OLD evicts TWO. TWO was never
        // downloaded, so the listener is not called.
        map.getItem(ONE);
        map.setStatus(OLD, CacheItem.Status.READY);
        assertFalse(map.contains(TWO));
        assertTrue(deleted.isEmpty());
        // Re-adding TWO evicts ONE, now the oldest. ONE was downloaded, so the listener records
        // "ONE true" and the file is deleted.
        map.setStatus(TWO, CacheItem.Status.READY);
        assertFalse(map.contains(ONE));
        assertEquals(List.of(ONE + " true"), deleted);
        assertFalse(audio.exists());
    }

    @Test
    public void eachWorkerReportsAnError() throws Exception {
        Recorder recorder = new Recorder(host.app,
                "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCache.broadcast.ERROR");
        // A save for a file that is not registered gives a saver ERROR, then the cache's own
        // ERROR.
        host.app.startService(new Intent(host.app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered.json"));
        host.settle();
        api.switchCurrentFile("broken.json");
        host.settle();
        // Invalid JSON in the current file makes the next load fail, giving a loader ERROR
        // followed by the cache ERROR.
        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("{not json".getBytes());
        }
        start("LOAD_CACHE", "", false);
        // An updater given a missing cache file sends only its own ERROR, the last of the five
        // expected.
        host.app.startService(new Intent("com.norvirix.souratalkahf.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                host.app, AudioCacheUpdater.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "no/such.json")
                .putExtra(EXTRA + "KEY", ONE).putExtra(EXTRA + "PATH", "/nowhere"));
        host.settle();
        assertEquals(List.of(
                "com.norvirix.souratalkahf.AudioCacheSaver.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCache.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCacheLoader.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCache.broadcast.ERROR",
                "com.norvirix.souratalkahf.AudioCacheUpdater.broadcast.ERROR"),
                recorder.received.stream().map(Intent::getAction).collect(java.util.stream.Collectors.toList()));
    }
}
