/*
 * Drives the Audioplayer_1605883570_247a4e28df activity under Robolectric. startOn serves the
 * named tracks from an AudioServer, writes them as the saved playlist under PLAYLIST_FILE and
 * starts the player. A tap then downloads real bytes into the cache directory, and playable()
 * registers that file with ShadowMediaPlayer so it can be played. The tests cover the first-run
 * playlist and its reload, the setting that decides whether a finished download plays, the
 * song-info dialog, failed playback and the tablet grid's span count.
 */
package com.norvirix.souratalkahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final AppHost host = new AppHost();
    private AudioServer server;
    private Audioplayer_1605883570_247a4e28df player;

    @After
    public void tearDown() {
        // Only startOn creates a server, so tests that start the player directly leave it null.
        if (server != null) {
            server.close();
        }
    }

    /** Starts the player on a saved playlist of tracks served from 127.0.0.1. */
    private void startOn(String... names) throws Exception {
        server = new AudioServer();
        Playlist playlist = new Playlist("test", "Test playlist");
        for (String name : names) {
            playlist.tracks.add(new AudioItem("Title " + name, server.url(name), "About " + name, "audio/mpeg"));
        }
        // The file is written before startPlayer so that the player finds this playlist when it
        // starts.
        new Playlist.PlaylistFileLoader(playlist).writeFile(host.app, Audioplayer_1605883570_247a4e28df.PLAYLIST_FILE);
        player = host.startPlayer();
    }

    /** The path where the download of a track lands. */
    private String path(String name) {
        // The expected file is the cache directory plus the track's name, e.g. "one.mp3".
        return new File(player.audioCache.getCacheDirectory(), name).getAbsolutePath();
    }

    private void playable(String name) {
        // MediaInfo(60000, 0) gives a 60-second duration and no preparation delay. A path without
        // this entry cannot be played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(name)), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private void tap(int track) {
        ((RecyclerView) player.findViewById(R.id.playlist)).getChildAt(track).performClick();
        host.settle();
    }

    private String songInfo() {
        player.findViewById(R.id.song_info).performClick();
        host.settle();
        // The dialog text is read from the latest dialog's standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aFirstRunListsAndSavesTheArraysAndALaterStartLoadsTheFile() {
        player = host.startPlayer();
        // With no saved file the player lists the arrays ("Part 3 ...") and saves them under
        // PLAYLIST_FILE.
        assertTrue(AppHost.screen(player.getWindow().getDecorView()).contains("Part 3\nVerses 60 to 110\n"));
        assertTrue(host.app.getFileStreamPath(Audioplayer_1605883570_247a4e28df.PLAYLIST_FILE).exists());

        // A second host starts another player, which finds the saved file, so the status is FRESH.
        String screen = AppHost.screen(new AppHost().startPlayer().getWindow().getDecorView());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1605883570_247a4e28df_PlaylistManager.getStatus(host.app));
        assertTrue(screen.contains("Part 1\nVerses 1 to 31\n"));
    }

    @Test
    public void theSettingDecidesWhetherADownloadedTrackPlaysAndACachedOnePlaysAtOnce() throws Exception {
        startOn("one.mp3", "two.mp3");
        shadowOf(player).clickMenuItem(R.id.settings);
        host.settle();
        RecyclerView preferences = host.opened.get(0).findViewById(R.id.list);
        TextView title = preferences.getChildAt(0).findViewById(android.R.id.title);
        // MAX_VALUE means the preference title is never cut to a fixed number of lines.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
        // The first click flips the setting, and a track downloaded after that is cached but not
        // played.
        preferences.getChildAt(0).performClick();

        playable("one.mp3");
        playable("two.mp3");
        tap(0);
        assertTrue(player.audioCache.isAvailable(server.url("one.mp3")));
        assertFalse(player.audioService.isPlaying());

        // Flipping the setting back makes track 1 play as soon as its download ends.
        preferences.getChildAt(0).performClick();
        tap(1);
        assertTrue(player.audioService.isPlaying());
        assertEquals(player.getString(R.string.now_playing, "Title two.mp3"),
                ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
        assertEquals("Title two.mp3", shadowOf(shadowOf(player.audioService).getLastForegroundNotification()).getContentTitle());
        assertEquals("Test playlist", shadowOf(shadowOf(player.audioService).getLastForegroundNotification()).getContentText());

        ((RecyclerView) player.findViewById(R.id.playlist)).getChildAt(0).performClick();
        // Track 0 is already cached, so tapping it starts no service and it plays at once.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertEquals("Title one.mp3", player.playingItem.title);
        assertTrue(player.audioService.isPlaying());
    }

    @Test
    public void songInfoShowsTheTagsOrTheItemAloneAndAnUnplayableFileIsKept() throws Exception {
        // Four cases: tagged has artist and genre, plain has no tags, broken makes the retriever
        // throw, and unplayable gets no media info so playback fails.
        startOn("tagged.mp3", "plain.mp3", "broken.mp3", "unplayable.mp3");
        playable("tagged.mp3");
        playable("plain.mp3");
        playable("broken.mp3");
        ShadowMediaMetadataRetriever.addMetadata(path("tagged.mp3"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(path("tagged.mp3"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Recitation");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path("broken.mp3")), new IllegalArgumentException());

        tap(0);
        // Album is empty because no value was added for it. Only the prefix is compared.
        assertTrue(songInfo().startsWith("Title: Title tagged.mp3\nArtist: Reciter\nAlbum: \nGenre: Recitation\n"));
        assertTrue(player.findViewById(R.id.song_info).isSelected());
        ShadowDialog.getLatestDialog().dismiss();
        host.settle();
        assertFalse(player.songInfoShown);
        assertFalse(player.findViewById(R.id.song_info).isSelected());

        tap(1);
        assertEquals("Title: Title plain.mp3\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + server.url("plain.mp3"), songInfo());
        // The dialog must read the same after the download is deleted, with the URL as its
        // location.
        player.audioCache.deleteDownload(server.url("plain.mp3"));
        host.settle();
        assertEquals("Title: Title plain.mp3\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + server.url("plain.mp3"), songInfo());
        ShadowDialog.getLatestDialog().dismiss();

        tap(2);
        songInfo();
        // The retriever exception on the broken file shows a toast instead of the dialog.
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        tap(3);
        // The failed path is recorded, while playingItem stays on the track that played before.
        assertEquals(path("unplayable.mp3"), player.failedTrackPath);
        assertEquals("Title broken.mp3", player.playingItem.title);
        // Once its file is deleted the tagged track fails too, even though it was playable before.
        assertTrue(new File(path("tagged.mp3")).delete());
        tap(0);
        assertEquals(path("tagged.mp3"), player.failedTrackPath);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void aTabletGridHasMoreThanOneColumn() {
        player = host.startPlayer();
        RecyclerView list = player.findViewById(R.id.playlist);
        int spans = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(spans > 1);
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and re-attaching the list must keep the span count it had.
        parent.removeView(list);
        parent.addView(list);
        assertEquals(spans, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
