/*
 * Runs playlist jobs one at a time on a background worker. Intents can load a saved playlist file,
 * expand the loaded playlist from string-array resources, save it, or cancel the job in progress.
 * Each step records its status both in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static isLoading/isSaving/getStatus helpers. The playlist
 * that is loaded or expanded is kept in a static field and handed to AudioService. Results go out
 * as local broadcasts whose extras carry the file name, the playlist id or the status name.
 */
package com.norvirix.souratalkahf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605883570_247a4e28df_PlaylistManager extends IntentService
{


    
    /**
     * The status is stored as an enum name under PREF_STATUS in this preferences file, which lets
     * getStatus read it from any ContextWrapper without a service instance.
     */
    private static final String PREFS_NAME = "com.norvirix.souratalkahf.Audioplayer_1605883570_247a4e28df.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_PREFIX = "com.norvirix.souratalkahf.Audioplayer_1605883570_247a4e28df.PlaylistManager.";
    // extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.norvirix.souratalkahf.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    
    
    /**
     * Static, so the playlist outlives this service instance. It is read by getLoadedPlaylist and
     * by the EXPAND and SAVE handlers.
     */
    private static Playlist loadedPlaylist;
    
    
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and both read and write them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFileLoader loader;
    private volatile boolean cancelled;
    
    
    private LocalBroadcastManager broadcastManager;
    
    
    
    public Audioplayer_1605883570_247a4e28df_PlaylistManager()
    {
        super("Audioplayer_1605883570_247a4e28df_PlaylistManager");
    }
    
    
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving, because an expand
     * job can end in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    
    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING);
    }
    
    
    
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }
    
    /**
     * Replaces the shared playlist that later EXPAND and SAVE intents work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audioplayer_1605883570_247a4e28df_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    
    /**
     * The intent still has to be started as a service. The file name is later checked for null or
     * empty in onHandleIntent.
     */
    static Intent createLoadIntent(Context appContext, String xmlFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, appContext,
            Audioplayer_1605883570_247a4e28df_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, xmlFilename);
        // a max age of 0 accepts the saved playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    
    
    /**
     * Returns UNKNOWN until some status has been written. valueOf needs the stored string to match
     * a PlaylistStatus constant name, and setStatus only ever writes such names.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel intent is seen here before it is queued. This flags the job that is running on
        // the worker thread, marks the loader CANCELLED and cancels the expander, so the worker's
        // later checks see the cancellation.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistFileLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    
    
    @Override
    public void onDestroy()
    {
        // A loader that is still running or pending is marked CANCELLED, unless the status is
        // SAVING, in which case it is left running. An active expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isRunning() || loader.isPending()))
        {
            
            
            loader.state = Playlist.PlaylistFileLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
            (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is written first, so pollers see the job before any file access happens.
            setStatus(PlaylistStatus.LOADING);
            
            String xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the saved playlist counts as fresh for one day;
            // createLoadIntent always sends 0.
            long maxAgeMillisecs = intent
                .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            // An empty or missing name fails at once with ERROR_LOADING. The error broadcast
            // carries no filename extra when the name is null.
            if ((xmlFilename == null) || "".equals(xmlFilename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(xmlFilename, null);
                return;
            }
            
            Playlist playlist = loadPlaylist(xmlFilename, maxAgeMillisecs);
            
            // Cancellation is checked after the load returns, so a cancel that arrives during
            // reading is reported as CANCELLED_LOADING instead of as a result.
            if (cancelled ||
                ((loader != null) && loader.isCancelled()) ||
                ((expander != null) && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(xmlFilename, null);    
            }
            else if (playlist == null)
            {
                // A null playlist without cancellation means the file was missing, stale or
                // unreadable. The status name that loadPlaylist set (NOT_FOUND, STALE or
                // ERROR_LOADING) is passed along in EXTRA_STATUS.
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, xmlFilename);
                broadcastManager.sendBroadcast(msg);
            }
            else
            {
                Intent msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // The static field is set before the broadcast is sent, so receivers that call
                // getLoadedPlaylist get the new playlist.
                loadedPlaylist = playlist;
                msg.putExtra(EXTRA_FILENAME, xmlFilename);
                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(msg);
            }
        }
        
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            String playlistId = null;
            boolean saveAfterExpanding = false;
            String xmlFilename =  null;
            // Expanding needs a playlist that is already loaded. Without one the job ends with
            // ERROR_EXPANDING and a broadcast that has neither a filename nor an id.
            if (loadedPlaylist != null)
            {
                playlistId = loadedPlaylist.id;
                int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                xmlFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off. With a null name and the flag set,
                // saveAfterExpanding is true, and savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(xmlFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                Playlist playlist = null;
                
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                }
                else if (loadedPlaylist != null)
                {
                    Resources resources = getResources();
                    
                    if (resources != null)
                    {
                        // The new expander starts from the loaded playlist's id and title, and
                        // then copies its artist, album, genre and artwork.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                            loadedPlaylist.title);
                        
                        if (expander != null)
                        {
                            // The four resource arrays are passed to expand as parallel lists of
                            // files, titles, descriptions and track types.
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descriptionList = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList = resources.getStringArray(trackTypesResId);
                            
                            expander.artist = loadedPlaylist.artist;
                            expander.album = loadedPlaylist.album;
                            expander.genre = loadedPlaylist.genre;
                            expander.artwork = loadedPlaylist.artwork;
                            
                            playlist = expander.expand(fileList, titleList, descriptionList, trackTypeList)
                                .toPlaylist();
                        }
                    }
                }
                // A cancel that came during expand wins over any result, and is reported with the
                // playlist id captured earlier.
                if ((expander != null) && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // AudioService receives the expanded playlist that replaces loadedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent msg = new Intent();
                        msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers read the new playlist.
                        loadedPlaylist = playlist;
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);
                        if (saveAfterExpanding)
                        {
                            // The save runs inside the same job, after the EXPANDED broadcast has
                            // already gone out.
                            savePlaylist(playlist, xmlFilename);
                        }
                    }
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);    
            }
        }
        
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // This saves whatever playlist is in the static field. If none is loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        
        else if (ACTION_CANCEL.equals(action))
        {
            // cancelling is handled in onStartCommand
        }
    }
    
    
    /**
     * Reads the file with a fresh loader that is kept in the field, so cancellation can reach it.
     * It returns null on cancel, failure, a missing file, an IO error or a stale file, and each
     * case except cancel leaves its own status.
     */
    private Playlist loadPlaylist(String xmlFilename,
        long maxAgeMillisecs)
    {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistFileLoader();
        if (loader != null)
        {
            try
            {
                // The start time is taken before the read, so the age is measured against the
                // moment the request began.
                long start = System.currentTimeMillis();
                loader.readFile(this, xmlFilename);
                if ((loader.isCancelled()) || (loader.isFailed()))
                {
                    if (loader.isFailed())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;    
                }
                else
                {
                    // a non-positive max age accepts the file regardless of its age
                    long age = start - loader.timestamp;
                    // Example: with start 10,000, timestamp 9,000 and a max age of 86,400,000, the
                    // age is 1,000, so the playlist is FRESH. A timestamp after start gives a
                    // negative age, which is STALE unless the max age is 0 or less.
                    if ((maxAgeMillisecs <= 0) || (age >= 0L) && (age <= maxAgeMillisecs))
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService gets the playlist only when it is fresh. A stale file is
                        // read but is never handed on.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it, and this order keeps NOT_FOUND separate from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * This is used both by ACTION_SAVE and after an expand. A success sends PLAYLIST_SAVED, and a
     * failure sends an ERROR broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String xmlFilename)
    {
        if ((playlist == null) || (xmlFilename == null) || "".equals(xmlFilename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xmlFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the writer. Because the status is SAVING, onDestroy leaves
        // this loader as it is.
        loader = new Playlist.PlaylistFileLoader(playlist);
        
        if (loader == null)
        {
            return;
        }
        
        try
        {
            loader.writeFile(this, xmlFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(xmlFilename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(xmlFilename, null);
        }
    }
    
    
    
    /**
     * The field and the stored preference are updated together, so the service's own checks and
     * outside pollers see the same status.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }
    
    
    
    private void broadcastSaved(String xmlFilename)
    {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, xmlFilename);
        broadcastManager.sendBroadcast(msg);
    }
    
    /**
     * The status extra comes from the current field, so callers set the failure status before they
     * call this method.
     */
    private void broadcastError(String xmlFilename, String playlistId)
    {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (xmlFilename != null)
        {
            msg.putExtra(EXTRA_FILENAME, xmlFilename);
        }
        if (playlistId != null)
        {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }
    
    
    
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes at once, so a poller that reads right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    
}
