/*
 * Holds a playlist's fields and tracks and moves them to and from an XML file in app-private
 * storage. PlaylistFileLoader writes a playlist by emitting each field named in FIELDS and
 * TRACK_FIELDS as an attribute, and reads one back with a pull parser, keeping its progress in a
 * volatile state that begin and end only move forward. PlaylistExpander builds tracks from
 * parallel arrays instead, using the same state enum, and toPlaylist copies its fields into a new
 * Playlist.
 */
package com.norvirix.souratalkahf;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept as XML in the app's files dir:
 * {@code <playlist id=".." title=".." ...><track title=".." location=".." .../></playlist>}.
 */
public class Playlist {
    /**
     * Attribute names for the playlist element; the order must match values(), since attributes()
     * pairs the two arrays by index.
     */
    private static final String[] FIELDS =
            {"id", "title", "artist", "album", "genre", "artwork", "folder", "format"};
    /**
     * Attribute names for each track element, paired by index with the array that writeFile builds
     * from each AudioItem.
     */
    private static final String[] TRACK_FIELDS = {"title", "location", "description", "type"};

    public String id;
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String artwork;
    public String folder;
    public String format;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Field values in FIELDS order; a null entry makes attributes() skip that attribute.
     */
    private String[] values() {
        return new String[]{id, title, artist, album, genre, artwork, folder, format};
    }

    /**
     * Reads a playlist file (readFile, then createPlaylist) or writes one (writeFile).
     */
    public static class PlaylistFileLoader {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The last-modified time of the file read. */
        public long timestamp;
        /**
         * The playlist to write, or the one last read; null after a failed read.
         */
        private Playlist playlist;

        public PlaylistFileLoader() {
        }

        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Moves only PENDING to RUNNING, so a loader that is already CANCELLED or finished keeps
         * its state.
         */
        private void begin() {
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
        }

        /**
         * Applies the result only while RUNNING; a loader cancelled mid-read stays CANCELLED
         * rather than becoming DONE or FAILED.
         */
        private void end(LoaderState result) {
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        /**
         * Throws FileNotFoundException when there is no such file; fails the loader when the file
         * is no playlist; stops early once cancelled.
         */
        public void readFile(Context context, String filename) throws IOException {
            begin();
            // File.lastModified gives 0 for a missing file; the openFileInput call below then
            // throws FileNotFoundException.
            timestamp = context.getFileStreamPath(filename).lastModified();
            Playlist read = null;
            try (InputStream in = context.openFileInput(filename)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (isCancelled()) {
                        // Leaves without touching playlist or state, so the loader stays CANCELLED
                        // and keeps the playlist it held before.
                        return;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    // Each playlist element starts a new Playlist, so a second one in the file
                    // discards the tracks read under the first. An attribute the element lacks
                    // reads as null.
                    if ("playlist".equals(parser.getName())) {
                        read = new Playlist(parser.getAttributeValue(null, "id"),
                                parser.getAttributeValue(null, "title"));
                        read.artist = parser.getAttributeValue(null, "artist");
                        read.album = parser.getAttributeValue(null, "album");
                        read.genre = parser.getAttributeValue(null, "genre");
                        read.artwork = parser.getAttributeValue(null, "artwork");
                        read.folder = parser.getAttributeValue(null, "folder");
                        read.format = parser.getAttributeValue(null, "format");
                    } else if ("track".equals(parser.getName()) && read != null) {
                        read.tracks.add(new AudioItem(parser.getAttributeValue(null, "title"),
                                parser.getAttributeValue(null, "location"),
                                parser.getAttributeValue(null, "description"),
                                parser.getAttributeValue(null, "type")));
                    }
                }
            } catch (XmlPullParserException e) {
                // A malformed document ends in FAILED; any other IOException propagates before end
                // is reached, which leaves the state at RUNNING.
                read = null;
            }
            playlist = read;
            // A well-formed file with no playlist element also gives null here, and so FAILED.
            end(read != null ? LoaderState.DONE : LoaderState.FAILED);
        }

        /**
         * Returns the playlist from the last successful read, or the one passed to the
         * constructor.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Requires a playlist from the constructor or an earlier read; MODE_PRIVATE replaces any
         * existing file with the same name.
         */
        public void writeFile(Context context, String filename) throws IOException {
            begin();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                attributes(serializer, FIELDS, playlist.values());
                for (AudioItem item : playlist.tracks) {
                    serializer.startTag(null, "track");
                    attributes(serializer, TRACK_FIELDS,
                            new String[]{item.title, item.location, item.description, item.type});
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
            }
            // Reached only when every write and the stream close succeed.
            end(LoaderState.DONE);
        }

        /**
         * Walks names by index, so values must be at least as long. A null value writes no
         * attribute, which readFile then reads back as null; an empty string is written as an
         * empty attribute.
         */
        private static void attributes(XmlSerializer serializer, String[] names, String[] values)
                throws IOException {
            for (int i = 0; i < names.length; i++) {
                if (values[i] != null) {
                    serializer.attribute(null, names[i], values[i]);
                }
            }
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays of files, titles, descriptions and types.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String title;
        public String artist;
        public String album;
        public String genre;
        public String artwork;
        public String folder;
        public String format;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistFileLoader.LoaderState state = PlaylistFileLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Uses files.length as the count, so titles, descriptions and trackTypes must each be at
         * least that long. The cancel flag is checked before each track. A second call appends
         * further tracks and leaves the state at DONE.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (state == PlaylistFileLoader.LoaderState.PENDING) {
                state = PlaylistFileLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // A cancel during the loop leaves the state at CANCELLED, keeping the tracks added
            // before it.
            if (state == PlaylistFileLoader.LoaderState.RUNNING) {
                state = PlaylistFileLoader.LoaderState.DONE;
            }
            return this;
        }

        public Playlist toPlaylist() {
            Playlist playlist = new Playlist(id, title);
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.folder = folder;
            playlist.format = format;
            // Copies the track references into the new playlist's own list, so later expand calls
            // do not change a playlist already returned.
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        /**
         * Overrides any state, including DONE; the volatile field lets a loop on another thread
         * see it.
         */
        public void cancel() {
            state = PlaylistFileLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFileLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFileLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFileLoader.LoaderState.PENDING;
        }
    }
}
