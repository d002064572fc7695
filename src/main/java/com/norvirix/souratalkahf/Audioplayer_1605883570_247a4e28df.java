/*
 * Runs the player screen: on create it asks the playlist manager service to load the playlist file
 * and binds both the audio cache and audio player services through one connection. Playlist
 * broadcasts fill the grid, or, when no playlist loads, seed a default one and ask the manager to
 * expand it from resource arrays and save it. Tapping a track plays its cached file through
 * TrackLoader or sends the cache service a DOWNLOAD request with a PendingIntent that reopens this
 * activity with ACTION_PLAY, which onNewIntent turns back into play. handleTrackLoaded passes
 * loaded players to AudioService, and onStop asks the cache to save.
 */
package com.norvirix.souratalkahf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist, plays a tapped track (downloading it first when the cache
 * has no copy) and shows the playing track's song info.
 */
public class Audioplayer_1605883570_247a4e28df extends AppCompatActivity {
    /**
     * Also the filename an expanded default playlist is saved to.
     */
    static final String PLAYLIST_FILE = "playlist.xml";
    /**
     * The cache file the cache service is switched to each time it connects.
     */
    static final String CACHE_FILE = "audio_cache.json";
    static final String ACTION_PLAY = "com.norvirix.souratalkahf.Audioplayer_1605883570_247a4e28df.action.PLAY";
    private static final String EXTRA = "com.norvirix.souratalkahf.extra.";
    private static final String PLAYLIST_EXTRA = "com.norvirix.souratalkahf.PlaylistManager.extra.";

    String failedTrackPath;
    /**
     * Formatted into the song info dialog by songInfoText; resetSongInfoDialog puts them back to
     * empty strings.
     */
    String songInfoTitle = "";
    String songInfoArtist = "";
    String songInfoAlbum = "";
    String songInfoGenre = "";
    String songInfoComment = "";
    String songInfoLocation = "";
    /**
     * Mirrored on the song info button's selected state by refreshSongInfoState; cleared when the
     * dialog is dismissed.
     */
    boolean songInfoShown;

    /**
     * Null until the matching service connects and again after it disconnects; play, showSongInfo
     * and handleTrackLoaded check for that.
     */
    AudioCacheApi audioCache;
    AudioService audioService;
    /**
     * The last track handed to AudioService; showSongInfo reads it.
     */
    AudioItem playingItem;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final Connection connection = new Connection();
    private TextView nowPlaying;
    private View songInfoButton;
    private AlertDialog songInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        nowPlaying = findViewById(R.id.now_playing);
        songInfoButton = findViewById(R.id.song_info);
        songInfoButton.setOnClickListener(v -> showSongInfo());
        RecyclerView list = findViewById(R.id.playlist);
        // The column count comes from resources.
        list.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.playlist_columns)));
        list.setAdapter(adapter);

        String prefix = Audioplayer_1605883570_247a4e28df_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1605883570_247a4e28df_PlaylistManager.createLoadIntent(
                getApplicationContext(), PLAYLIST_FILE));

        // Both bindings share one Connection, which tells the services apart by the object the
        // binder returns.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ACTION_PLAY.equals(intent.getAction())) {
            for (AudioItem item : tracks) {
                // Matches the URL from the PendingIntent built in play against each track's
                // location; every matching track is played.
                if (item.location.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                    play(item);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Asks the cache service to save, with ONLY_IF_CHANGED set, each time the activity stops.
        startService(new Intent("com.norvirix.souratalkahf.AudioCache.action.SAVE_CACHE", null,
                this, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays a cached track at once; downloads one the cache lacks, to be played when it is done
     * if the autoplay setting is on.
     */
    void play(AudioItem item) {
        // A tap before the cache service connects does nothing.
        if (audioCache == null) {
            return;
        }
        if (audioCache.isAvailable(item.location)) {
            // A cached file is loaded with TrackLoader, and the result goes to a PlayTrackListener
            // for this item.
            TrackLoader.load(audioCache.getFilePath(item.location),
                    new PlayTrackListener(this, item));
            return;
        }
        // Opens this activity with ACTION_PLAY and the track URL, so onNewIntent can find the
        // track again.
        Intent playIntent = new Intent(ACTION_PLAY, null, this, Audioplayer_1605883570_247a4e28df.class)
                .putExtra(EXTRA + "FROM_URI", item.location);
        // AUTOPLAY comes from the autoplay preference, true when unset. The request code is the
        // URL's hashCode, so each URL gets its own PendingIntent, and a repeated tap on the same
        // track updates the existing one's extras through FLAG_UPDATE_CURRENT.
        startService(new Intent("com.norvirix.souratalkahf.AudioCache.action.DOWNLOAD", null,
                this, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", item.location)
                .putExtra(EXTRA + "AUTOPLAY", PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("autoplay", true))
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(this,
                        item.location.hashCode(), playIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)));
    }

    void handleTrackLoaded(AudioItem item, LoadedTrack track) {
        // With no player service bound, the loaded player is released at once.
        if (audioService == null) {
            track.player.release();
            return;
        }
        audioService.play(track, item.title);
        // Set only after the hand-over, so song info refers to the track passed to AudioService.
        playingItem = item;
        nowPlaying.setText(getString(R.string.now_playing, item.title));
    }

    private void showSongInfo() {
        AudioItem item = playingItem;
        if (item == null || audioCache == null) {
            return;
        }
        // A track with no cached file gets its info from ItemSongInfoRunnable, run right here on
        // this thread.
        if (!audioCache.isAvailable(item.location)) {
            new ItemSongInfoRunnable(this, item).run();
            return;
        }
        // Dialog 3 shows a retrieving message while TrackInfo reads the cached file;
        // SongInfoCallback and TrackInfoErrorRunnable receive the outcome.
        showDialog(3);
        TrackInfo.retrieve(audioCache.getFilePath(item.location),
                new SongInfoCallback(this, item),
                new TrackInfoErrorRunnable(this));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.retrieving_track_info).create();
        }
        // The song info dialog is kept in songInfoDialog so updateSongInfoDialog can refresh its
        // text later; dismissing it clears songInfoShown and the button's selection.
        if (id == 2) {
            songInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.song_info)
                    .setMessage(songInfoText()).create();
            songInfoDialog.setOnDismissListener(dialog -> {
                songInfoShown = false;
                refreshSongInfoState();
            });
            return songInfoDialog;
        }
        return super.onCreateDialog(id);
    }

    private String songInfoText() {
        return getString(R.string.song_info_text, songInfoTitle, songInfoArtist, songInfoAlbum,
                songInfoGenre, songInfoComment, songInfoLocation);
    }

    void resetSongInfoDialog() {
        songInfoTitle = "";
        songInfoArtist = "";
        songInfoAlbum = "";
        songInfoGenre = "";
        songInfoComment = "";
        songInfoLocation = "";
        songInfoShown = false;
    }

    void updateSongInfoDialog() {
        // Does nothing until dialog 2 has been created.
        if (songInfoDialog != null) {
            songInfoDialog.setMessage(songInfoText());
        }
    }

    void refreshSongInfoState() {
        songInfoButton.setSelected(songInfoShown);
    }

    private void showPlaylist(Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the list empty.
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing playlist is replaced by an empty one with the id and title from resources,
            // and the manager service is asked to expand it from the track resource arrays and
            // save it to PLAYLIST_FILE; an EXPANDED broadcast is handled by the else branch.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                Audioplayer_1605883570_247a4e28df_PlaylistManager.setLoadedPlaylist(new Playlist(
                        getString(R.string.playlist_id), getString(R.string.playlist_title)));
                startService(new Intent(Audioplayer_1605883570_247a4e28df_PlaylistManager.getActionPrefix()
                        + "action.EXPAND", null, getApplicationContext(),
                        Audioplayer_1605883570_247a4e28df_PlaylistManager.class)
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                // LOADED and EXPANDED both show the manager's currently loaded playlist.
                showPlaylist(Audioplayer_1605883570_247a4e28df_PlaylistManager.getLoadedPlaylist());
            }
        }
    }

    private final class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any service that is not AudioService is taken as the cache, which is switched to
            // CACHE_FILE on each connection.
            Object service = ((ServiceBinder<?>) binder).getService();
            if (service instanceof AudioService) {
                audioService = (AudioService) service;
            } else {
                audioCache = (AudioCacheApi) service;
                audioCache.switchCurrentFile(CACHE_FILE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Told apart by component class name, since no binder is passed here.
            if (AudioService.class.getName().equals(name.getClassName())) {
                audioService = null;
            } else {
                audioCache = null;
            }
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            description = view.findViewById(R.id.track_description);
            // Plays the track at the holder's current position in the adapter.
            view.setOnClickListener(v -> play(tracks.get(getAdapterPosition())));
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.title.setText(tracks.get(position).title);
            holder.description.setText(tracks.get(position).description);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
