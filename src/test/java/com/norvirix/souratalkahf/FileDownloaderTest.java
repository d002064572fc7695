/*
 * Checks AudioCacheService downloads against a fresh AudioServer in each test, with downloads.json
 * as the current cache file. Downloads start through a DOWNLOAD intent or downloadFile(). Each
 * test then checks the item status, the final and temp files on disk, and the local broadcasts
 * that a Recorder caught. After host.deliver() alone a download has not finished yet, as the
 * autoplay test shows, so the tests use host.settle() before checking outcomes.
 */
package com.norvirix.souratalkahf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Extras are named by appending to this prefix, e.g. EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.norvirix.souratalkahf.extra.";
    private final AppHost host = new AppHost();
    private AudioServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer();
        cache = host.service(AudioCacheService.class);
        cache.switchCurrentFile("downloads.json");
        host.settle();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * An explicit intent to AudioCacheService that carries the URL under FROM_URI.
     */
    private Intent download(String url) {
        return new Intent("com.norvirix.souratalkahf.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    @Test
    public void downloadsEachUrlIntoTheCacheAndAnswersAlreadyInCacheAfter() throws Exception {
        String first = server.url("first.mp3");
        String second = server.url("second.mp3");
        // One URL goes through the intent and one through the direct call, so both entry points
        // reach the same cache.
        host.app.startService(download(first));
        assertTrue(cache.downloadFile(second));
        host.settle();

        for (String url : List.of(first, second)) {
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
            assertTrue(cache.isAvailable(url));
            // The expected bytes are recomputed from the URL path, e.g. "/first.mp3".
            assertArrayEquals(AudioServer.bytes(new URL(url).getPath()),
                    Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
            assertFalse(new File(cache.getTempPath(url)).exists());
        }

        // The Recorder is created only after both downloads finished, so item 0 is the answer to
        // the repeated request.
        Recorder recorder = new Recorder(host.app, "com.norvirix.souratalkahf.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(cache.downloadFile(first));
        host.settle();
        assertEquals(first, recorder.received.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void showsProgressAndCancelsARunningDownload() throws Exception {
        String url = server.url("slow.mp3");
        cache.downloadFile(url);
        host.deliver();
        // Waits until the server has flushed half the body. Then it polls up to 500 times, 10 ms
        // apart (about 5 s), idling the main looper until the progress notification shows up.
        assertTrue(server.slowStarted.await(10, TimeUnit.SECONDS));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        Notification progress = null;
        for (int i = 0; i < 500 && progress == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
        assertEquals("slow.mp3", shadowOf(progress).getContentText());
        // Half the body has arrived and the length is known, so the progress is above zero.
        assertTrue(shadowOf(progress).getProgress() > 0);
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getCacheItem(url).status);

        cache.cancelDownload(url);
        host.deliver();
        // The server is released only after the cancel, so the remaining bytes arrive while the
        // item is already cancelled. Neither file may survive.
        server.release();
        host.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(new File(cache.getTempPath(url)).exists());
    }

    @Test
    public void anHttpErrorOrARefusedTypeIsAnError() {
        Recorder recorder = new Recorder(host.app, "com.norvirix.souratalkahf.FileDownloader.broadcast.ERROR");
        String missing = server.url("missing.mp3");
        String page = server.url("page.html");
        // "missing" gets a 404 and "page.html" a text/html type. The asserts below expect the
        // error broadcasts in request order.
        cache.downloadFile(missing);
        cache.downloadFile(page);
        host.settle();
        for (String url : List.of(missing, page)) {
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
            assertFalse(cache.isAvailable(url));
            assertFalse(new File(cache.getFilePath(url)).exists());
        }
        assertTrue(recorder.received.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(recorder.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void sendsTheAutoplayIntentOnceTheDownloadIsDone() {
        String url = server.url("autoplay.mp3");
        Intent played = new Intent("autoplay").putExtra(EXTRA + "FROM_URI", url);
        host.app.startService(download(url).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, played,
                        PendingIntent.FLAG_IMMUTABLE)));
        host.deliver();
        // The autoplay broadcast must not fire before the download completes.
        assertTrue(shadowOf(host.app).getBroadcastIntents().isEmpty());
        host.settle();
        assertEquals(url, shadowOf(host.app).getBroadcastIntents().get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aDownloadForACacheFileNoLongerCurrentIsWrittenIntoThatFile() throws Exception {
        String url = server.url("earlier.mp3");
        Recorder recorder = new Recorder(host.app, "com.norvirix.souratalkahf.AudioCache.broadcast.DOWNLOADED");
        cache.downloadFile(url);
        // The cache file is switched before the download can finish, so it completes while
        // later.json is current.
        cache.switchCurrentFile("later.json");
        host.settle();

        assertFalse(cache.isInCache(url));
        assertEquals(url, recorder.received.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The finished item must be recorded in the file that was current when the download
        // started, not in later.json.
        AudioCacheMap earlier = AudioCacheMap.read(host.app, "downloads.json");
        assertTrue(earlier.isDownloaded(url));
        assertTrue(new File(earlier.getPath(url)).exists());
    }
}
