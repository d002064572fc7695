package com.norvirix.souratalkahf;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to its listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean result);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; any others are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread. The listener must not be null.
        listener.onDeleted(result);
    }
}
