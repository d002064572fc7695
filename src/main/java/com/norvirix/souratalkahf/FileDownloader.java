/*
 * Downloads files one request at a time on the IntentService worker thread, writing to the target
 * path plus .part and renaming it into place only once the whole body has arrived. Each step goes
 * out as a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carrying the
 * request's FROM_URI and AUDIO_CACHE_FILENAME. Cancels are recorded in onStartCommand on the main
 * thread before they reach the queue, so a running download sees them between reads. A cancel
 * applies to every request for its URI whose timestamp is not later than the cancel's.
 */
package com.norvirix.souratalkahf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL at a time into its temp path, then renames it to TO_PATH, reporting through
 * local broadcasts. A cancel is acted on as it arrives and stops every download of its URI
 * requested at or before its timestamp.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.norvirix.souratalkahf.FileDownloader.broadcast.";
    private static final String EXTRA = "com.norvirix.souratalkahf.extra.";

    /**
     * URI to the latest cancel timestamp; written on the main thread and read on the worker
     * thread, hence the concurrent map.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.norvirix.souratalkahf.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses now, so it covers every request for the URI made up
            // to this moment; a later cancel for the same URI overwrites the earlier time.
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel intent is still queued, but onHandleIntent skips it because it has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // A request stamped 1000 is cancelled by a cancel stamped 1000 or 1500 but not by one
        // stamped 900; a request without TIMESTAMP counts as 0 and is cancelled by any cancel for
        // its URI.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(String name, Intent request, Intent message) {
        message.setAction(PREFIX + name);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied into every broadcast, overwriting any same-named extras already in the message.
        message.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        message.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; CANCEL and any other action are skipped
        // here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // A request cancelled while it waited in the queue never opens a connection.
        if (isCancelled(uri, timestamp)) {
            broadcast("CANCELLED", intent, new Intent());
            return;
        }
        broadcast("DOWNLOADING", intent, new Intent().putExtra(EXTRA + "TO_PATH", toPath));
        File temp = new File(AudioCacheMap.tempPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status of 400 or more becomes an error and the body is not read.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters after ';' are stripped and the type lower-cased, so Audio/MPEG; charset=x
            // is compared as audio/mpeg; the list entries are compared as given.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length, and is reported as TOTAL_BYTES as is.
            long total = connection.getContentLength();
            long received = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before each write, so a cancel stops the copy within one buffer.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; after that, at
                    // most one PROGRESS goes out every 250 ms.
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        broadcast("PROGRESS", intent, new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", received)
                                .putExtra(EXTRA + "TOTAL_BYTES", total)
                                .putExtra(EXTRA + "TO_PATH", toPath));
                    }
                }
            }
            // Checked again after the streams close: the loop may have broken on a cancel, or a
            // cancel may have arrived after the last read; either way the partial file is deleted
            // and the target left alone.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                broadcast("CANCELLED", intent, new Intent());
                return;
            }
            File target = new File(toPath);
            // Any existing file at TO_PATH is removed first; if the rename still fails, the catch
            // deletes the temp file and sends ERROR.
            target.delete();
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + toPath);
            }
            // DOWNLOADED carries all of the request's extras, including TO_PATH.
            broadcast("DOWNLOADED", intent, new Intent().putExtras(intent));
        } catch (IOException e) {
            // Covers connection and HTTP failures, unacceptable types, write failures and a failed
            // rename; the partial file is deleted in each case.
            temp.delete();
            broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the cancel return.
                connection.disconnect();
            }
        }
    }
}
