package com.norvirix.souratalkahf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The tags of a track's file; a tag the file lacks is empty.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the file's tags off the main thread, then hands them to the callback on the main
     * thread, or runs onError there when the file can't be read.
     */
    public static void retrieve(String path, TrackInfoCallback callback, Runnable onError) {
        new AsyncTask<Void, Void, TrackInfo>() {
            // Set on the background thread and read in onPostExecute; AsyncTask runs onPostExecute
            // after doInBackground has finished.
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... nothing) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // A file with no tag at all gives null, which reaches the callback as info,
                    // not as an error.
                    if (artist == null && album == null && genre == null) {
                        return null;
                    }
                    // A missing single tag becomes an empty string. For example, a file with only
                    // an artist gives (artist, "", "").
                    return new TrackInfo(artist != null ? artist : "", album != null ? album : "",
                            genre != null ? genre : "");
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    // Wrapped so that a failure in release cannot replace the value already
                    // returned.
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                if (failed) {
                    onError.run();
                } else {
                    callback.onTrackInfo(info);
                }
            }
        }.execute();
    }
}
