/*
 * Runs the same scenarios against two playlist manager services, one instance per name from
 * managers(). The constructor derives each manager's action prefix and resolves its class, and the
 * small helpers map onto each class's differently named static methods. run() starts the service
 * with one action, settles, and reduces every recorded broadcast to "NAME STATUS". The tests cover
 * loading fresh, stale, missing, unnamed and foreign files, expanding from the string arrays with
 * and without saving, failed saves and cancelling.
 */
package com.norvirix.souratalkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Both playlist managers, through their Intents.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.norvirix.souratalkahf.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // `first` is true for the first name here and chooses which static API the helpers call.
        return List.of(new Object[]{"Audioplayer_1605883570_247a4e28df"},
                new Object[]{"Audioplayer_1605823385_74233d009d"});
    }

    private final boolean first;
    private final String prefix;
    private final Class<?> manager;
    private final AppHost host = new AppHost();
    private final Recorder recorder;

    public PlaylistManagerTest(String name) throws ClassNotFoundException {
        first = name.equals("Audioplayer_1605883570_247a4e28df");
        prefix = "com.norvirix.souratalkahf." + name + ".PlaylistManager.";
        // The class is resolved by name so that run() can address the service with an explicit
        // intent.
        manager = Class.forName("com.norvirix.souratalkahf." + name + "_PlaylistManager");
        // The Recorder is registered once, in the constructor, for all five broadcasts. run()
        // clears it before each action.
        recorder = new Recorder(host.app, prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    private void setPlaylist(Playlist playlist) {
        if (first) {
            Audioplayer_1605883570_247a4e28df_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audioplayer_1605823385_74233d009d_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist playlist() {
        return first ? Audioplayer_1605883570_247a4e28df_PlaylistManager.getLoadedPlaylist()
                : Audioplayer_1605823385_74233d009d_PlaylistManager.getCurrentPlaylist();
    }

    private PlaylistStatus status() {
        return first ? Audioplayer_1605883570_247a4e28df_PlaylistManager.getStatus(host.app)
                : Audioplayer_1605823385_74233d009d_PlaylistManager.readStatus(host.app);
    }

    private boolean saving() {
        return first ? Audioplayer_1605883570_247a4e28df_PlaylistManager.isSaving(host.app)
                : Audioplayer_1605823385_74233d009d_PlaylistManager.isSavingOrExpanding(host.app);
    }

    /** Runs the action and answers each broadcast's name and STATUS extra. */
    private List<String> run(String action, Intent extras) {
        recorder.received.clear();
        host.app.startService(new Intent(prefix + "action." + action, null, host.app, manager).putExtras(extras));
        host.settle();
        // Adding 10 also removes "broadcast.". For example prefix + "broadcast.PLAYLIST_LOADED"
        // becomes "PLAYLIST_LOADED", and a missing STATUS extra reads as "null".
        return recorder.received.stream().map(i -> i.getAction().substring(prefix.length() + 10) + " "
                + i.getStringExtra(EXTRA + "STATUS")).collect(Collectors.toList());
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist("kahf", "Al-Kahf");
        playlist.artist = "Reciter";
        playlist.genre = "Recitation";
        playlist.tracks.add(new AudioItem("One", "http://127.0.0.1/1.mp3", "First", "audio/mpeg"));
        playlist.tracks.add(new AudioItem("Two", "http://127.0.0.1/2.mp3", "Second", "audio/mpeg"));
        return playlist;
    }

    private static String describe(Playlist playlist) {
        // Joins every field of the playlist and its tracks into one string, so playlists can be
        // compared by value.
        return playlist.id + " " + playlist.title + " " + playlist.artist + " " + playlist.genre + " "
                + playlist.tracks.stream().map(t -> t.title + " " + t.location + " " + t.description + " " + t.type)
                .collect(Collectors.toList());
    }

    @Test
    public void loadsAFreshFileAndTellsStaleMissingUnnamedAndForeignFilesApart() throws Exception {
        new Playlist.PlaylistFileLoader(sample()).writeFile(host.app, "saved.xml");
        // Each class builds its own load intent. run() merges that intent's extras into its own
        // intent with putExtras.
        Intent load = first ? Audioplayer_1605883570_247a4e28df_PlaylistManager.createLoadIntent(host.app, "saved.xml")
                : Audioplayer_1605823385_74233d009d_PlaylistManager.createLoadIntent(host.app, "saved.xml");
        assertEquals(List.of("PLAYLIST_LOADED null"), run("LOAD", load));
        assertEquals("kahf", recorder.received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(describe(sample()), describe(playlist()));
        assertEquals(PlaylistStatus.FRESH, status());

        // Backdating the file by two days makes the same file report STALE instead of loading.
        host.app.getFileStreamPath("saved.xml").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "saved.xml")));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.xml")));
        // An empty filename gives an ERROR broadcast, while a readable non-playlist file gives
        // PLAYLIST_NOT_LOADED with the same status.
        assertEquals(List.of("ERROR ERROR_LOADING"), run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "")));
        host.app.openFileOutput("other.xml", 0).write("<other/>".getBytes());
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "other.xml")));
    }

    @Test
    public void expandsFromTheArraysWithAndWithoutSaving() throws Exception {
        // A playlist is set before expanding. The file saved below must end up with the
        // track_files locations.
        setPlaylist(sample());
        Intent expand = new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.xml");
        assertEquals(List.of("PLAYLIST_EXPANDED null"), run("EXPAND", expand));
        // Without SAVE_AFTER_EXPANDING nothing is written, and the status is left at EXPANDED.
        assertFalse(host.app.getFileStreamPath("expanded.xml").exists());
        assertEquals(PlaylistStatus.EXPANDED, status());

        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"),
                run("EXPAND", expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse(saving());
        Playlist.PlaylistFileLoader loader = new Playlist.PlaylistFileLoader();
        loader.readFile(host.app, "expanded.xml");
        Playlist saved = loader.createPlaylist(host.app);
        assertEquals(describe(playlist()), describe(saved));
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_files)),
                saved.tracks.stream().map(t -> t.location).collect(Collectors.toList()));
    }

    @Test
    public void savesAndReportsWhatCannotBeExpandedOrSaved() throws Exception {
        // An EXPAND carrying no array ids fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run("EXPAND", new Intent()));
        setPlaylist(sample());
        assertEquals(List.of("PLAYLIST_SAVED null"), run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "s.xml")));
        assertTrue(host.app.getFileStreamPath("s.xml").exists());
        // A SAVE with no filename fails, and the status keeps ERROR_SAVING afterwards.
        assertEquals(List.of("ERROR ERROR_SAVING"), run("SAVE", new Intent()));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void aCancelStopsTheLoadsAndExpansionsAfterIt() {
        setPlaylist(sample());
        run("CANCEL", new Intent());
        // After CANCEL, even a missing file reports CANCELLED_LOADING rather than NOT_FOUND.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.xml")));
        assertEquals("ERROR CANCELLED_EXPANDING", run("EXPAND", new Intent()).get(0));
    }
}
