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

/**
 * IntentService that loads, saves and expands the shared playlist one work Intent at a time on a
 * worker thread, recording each status in shared preferences and announcing results by local
 * broadcast.
 */
public class Audioplayer_1605823385_74233d009d_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives each service instance; other code reads and sets it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistFileLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by an ACTION_CANCEL Intent on the main thread and read by the worker thread.
	 */
	private volatile boolean cancelled;
	
	/** The file name extra of the load, save and expand Intents **/
	private static final String EXTRA_FILENAME = "com.norvirix.souratalkahf.PlaylistManager.extra.FILENAME";
	
	/** The ACTION_EXPAND Intent's files resource ID extra **/
	private static final String EXTRA_FILES_RES_ID = "com.norvirix.souratalkahf.PlaylistManager.extra.FILES_RES_ID";
	
	/** The ACTION_EXPAND Intent's titles resource ID extra **/
	private static final String EXTRA_TITLES_RES_ID = "com.norvirix.souratalkahf.PlaylistManager.extra.TITLES_RES_ID";
	
	/** The ACTION_EXPAND Intent's file descriptions resource ID extra **/
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norvirix.souratalkahf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** The ACTION_EXPAND Intent's track types resource ID extra **/
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norvirix.souratalkahf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/** The ACTION_LOAD Intent's max allowed file age extra **/
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norvirix.souratalkahf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/** A boolean ACTION_EXPAND Intent extra that specifies whether the playlist is saved to filesystem after expanding;
	the default behavior is to not save the playlist. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norvirix.souratalkahf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Loads a playlist from a file. **/
	public static final String ACTION_LOAD = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.action.LOAD";
	
	/**	Saves the playlist currently in memory to a file. **/
	public static final String ACTION_SAVE = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.action.SAVE";

	/**	Populates the playlist in memory with file details taken from resources. **/
	public static final String ACTION_EXPAND = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.action.EXPAND";
	
	/**	Cancel loading and/or expanding. **/
	public static final String ACTION_CANCEL = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.action.CANCEL";
	
	/** The playlist has been loaded from disk; the Intent extras will include
	 * 	{@code EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}. **/
	public static final String BROADCAST_PLAYLIST_LOADED = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/** The playlist has not been loaded from disk; the Intent extras will include the playlist status,
	 * 	{@code EXTRA_STATUS}, and {@code EXTRA_FILENAME}. **/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/** The playlist has been saved to disk; the Intent extra will include a file name,
	 * 	{@linkplain #EXTRA_FILENAME}. **/
	public static final String BROADCAST_PLAYLIST_SAVED = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**	The playlist has been expanded; the Intent extra will include {@link #EXTRA_PLAYLIST_ID}. **/
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**	An error occurred; the Intent extra will include a status string
	 *	{@linkplain #EXTRA_STATUS}, and the file name and playlist identifier where known. **/
	public static final String BROADCAST_ERROR = "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.broadcast.ERROR";
	
	/**	String extra included with an Intent, providing playlist status where applicable **/
	public static final String EXTRA_STATUS = "com.norvirix.souratalkahf.PlaylistManager.extra.STATUS";
	
	/**	String extra included with an Intent, providing a playlist identifier where applicable **/
	public static final String EXTRA_PLAYLIST_ID = "com.norvirix.souratalkahf.PlaylistManager.extra.PLAYLIST_ID";
	
	public Audioplayer_1605823385_74233d009d_PlaylistManager() {
		super(Audioplayer_1605823385_74233d009d_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an Intent to load a playlist from local storage.
	 * 
	 * @param context
	 * @param filename name of the file from which the playlist will be loaded.
	 * @return an Intent that starts this service with {@link #ACTION_LOAD}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605823385_74233d009d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the age check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Loads the playlist from a local file.
	 * 
	 * @param filename name of the file from which the playlist will be loaded
	 * @param maxAgeMillis maximum allowed age for the file to be loaded (0 if no age is to be checked)
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist;
		
		newPlaylist = null;
		
		loader = new Playlist.PlaylistFileLoader();
		
		if (loader != null) {
			long loadStartMillis;
			long dataAgeMillis;
	
			try {
				loadStartMillis = System.currentTimeMillis();
				
				loader.readFile(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age is measured from the start of the load, e.g. started at 1000000 with
					// lastModified 400000 gives an age of 600000 ms.
					dataAgeMillis = loadStartMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less disables the age check
					if ((maxAgeMillis <= 0) || ((dataAgeMillis >= 0) && (dataAgeMillis <= maxAgeMillis))) {
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The status is FRESH before AudioService is told, so status readers see
						// the new state when it is handled.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						// This file is regarded as stale
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * Reads the status written by saveStatus, so other components can check it without binding to
	 * the service; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		SharedPreferences playlistPrefs;
		
		PlaylistStatus result;
		
		result = PlaylistStatus.UNKNOWN;
		
		playlistPrefs = cw.getSharedPreferences("com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager", Context.MODE_PRIVATE);
        if ((playlistPrefs != null) && playlistPrefs.contains("STATUS")) {
        	// valueOf throws if the stored name is not a PlaylistStatus constant, so renaming a
        	// constant breaks prefs written under the old name.
        	result = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		
		return result;
	}

	/**
	 * Returns the common prefix of this service's action and broadcast names.
	 * 
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		return "com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null name or an empty name fails straight away, before any file is
        // touched.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        
        setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistFileLoader(playlist);
		
		if (loader != null) {
	        try {
	        	loader.writeFile(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	broadcastSaved(filename);
	        	return;
	        }
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	        }
		}
		else {
			return;
		}
		
		// Only an IOException from write reaches this point, because success returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
    }
	
	/**
	 * Keeps the new status in memory and stores it in the shared preferences.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        // The status is persisted with commit, so the write finishes before the next step of this
        // worker thread.
        saveStatus("STATUS", newStatus);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
	    i.setAction(BROADCAST_PLAYLIST_SAVED);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences playlistPrefs;
		
		playlistPrefs = getSharedPreferences("com.norvirix.souratalkahf.Audioplayer_1605823385_74233d009d.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor playlistPrefsEditor;
			playlistPrefsEditor =  playlistPrefs.edit();
			if (playlistPrefsEditor != null) {
				// The status is stored by its constant name
				playlistPrefsEditor.putString(key, status.name());
				playlistPrefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
	    i.setAction(BROADCAST_ERROR);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    // Uses the status already set, so callers must call setStatus before broadcastError.
	    i.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	i.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
		localBroadcastManager.sendBroadcast(i);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status;
		
		status = readStatus(cw);
		if ((status == PlaylistStatus.LOADING) ||
			(status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status;
		
		status = readStatus(cw);
		if ((status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING)) {
			return true;
		}
		return false;
	}
	
	@Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);        
    }	
	
	@Override
    public void onDestroy() {
    	// Only a loader that is saving is spared, so that a file half written is not abandoned;
    	// expanding is still cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		// A save that is in progress is left to finish
	    	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
	    		loader.state = Playlist.PlaylistFileLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
	
	/**
	 * Handle each kind of work Intent received by this {@linkplain IntentService}.
	 * 
	 * @param intent Each Intent specifies a work item to handle:
	 * 	<ul><li>{@link #ACTION_LOAD} - Loads a playlist
	 * 		<ul><li>{@link #EXTRA_FILENAME} - The name of the file containing the playlist.</li></ul>
	 * 		<ul><li>{@link #EXTRA_MAX_AGE_MILLISECS} - If the file is older than this age then the loaded playlist
	 *                                                 is regarded as stale; 0 disables the check.</li></ul></li>
	 * 	</ul>
	 * 	<ul><li>{@link #ACTION_EXPAND} - Populates the current playlist with descriptors for its files
	 * 		<ul><li>A playlist should already be set via {@link #setCurrentPlaylist(Playlist)} or loaded.</li></ul>
	 * 		<ul><li>{@link #EXTRA_FILES_RES_ID} - String array resource with the file of each track.</li></ul>
	 * 		<ul><li>{@link #EXTRA_TITLES_RES_ID} - String array resource with the title of each track.</li></ul>
	 * 		<ul><li>{@link #EXTRA_DESCRIPTIONS_RES_ID} - Short descriptions for each file, which should appear at the same indices of the underlying arrays</li></ul>
	 *      <ul><li>{@link #EXTRA_TRACK_TYPES_RES_ID} - String array resource with the type of each track, at the same indices of the underlying arrays</li></ul>
	 *	    <ul><li>{@link #EXTRA_SAVE_AFTER_EXPANDING} - If the playlist is expanded, save it to {@link #EXTRA_FILENAME}.</li></ul></li>
	 * 	</ul>
	 * 	<ul><li>{@link #ACTION_SAVE} - Saves the current playlist to {@link #EXTRA_FILENAME}.</li></ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		Playlist tmpPlaylist;
		// Intents are handled one at a time in arrival order, so an ACTION_SAVE queued after
		// ACTION_EXPAND sees the expanded playlist.
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
	        String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // Without this extra the age limit is one day; createLoadIntent always
	        // sets it to 0.
	        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	        if ((filename != null) && (!"".equals(filename))) {
	        	tmpPlaylist = loadPlaylist(filename, maxAge);
	        	
	        	// Cancelling may happen while loading, so check the flag as well as the loader's and expander's state.
		        if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
		        }
		        else {
			        if (tmpPlaylist != null) {
			            Intent i = new Intent();
			            i.setAction(BROADCAST_PLAYLIST_LOADED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            // The current playlist is replaced only after a load that was neither
			            // cancelled nor failed.
			            currentPlaylist = tmpPlaylist;
			            i.putExtra(EXTRA_FILENAME, filename);
			            i.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
			            localBroadcastManager.sendBroadcast(i);
			        }
			        else {
			        	Intent i = new Intent();
			            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
			            i.putExtra(EXTRA_STATUS, status.name());
			            i.putExtra(EXTRA_FILENAME, filename);
			            localBroadcastManager.sendBroadcast(i);
			        }
		        }
	        }
	        else {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
		        broadcastError(filename, null);
	        }
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			tmpPlaylist = null;
			// Handle the case where {@code currentPlaylist} is not yet defined
			Playlist playlistForExpansion = currentPlaylist;
			if (playlistForExpansion == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlistForExpansion.id;
    		int filesResId;
    		int titlesResId;
    		int descriptionsResId;
    		int trackTypesResId;
    		String filename;
    		
    		// Missing resource IDs default to 0, which is not a valid resource, so getStringArray
    		// throws and the handler stops with the status left as EXPANDING.
    		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		filename = intent.getStringExtra(EXTRA_FILENAME);
    		boolean saveAfter = false;
    		// A null filename still allows saving here; savePlaylist then rejects it with
    		// ERROR_SAVING.
    		if (!("".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
    			saveAfter = true;
    		}
	        
	        // Cancelling may happen before or while expanding, so check the flag now and the expander's state afterwards.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
			}
	        else {
				Resources res;
				
				res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlistForExpansion.id, playlistForExpansion.title);
					if (expander != null) {
						String[] files;
						files = res.getStringArray(filesResId);
							
						String[] titles;
						titles = res.getStringArray(titlesResId);
							
						String[] descriptions;
						descriptions = res.getStringArray(descriptionsResId);
							
						String[] trackTypes;
						trackTypes = res.getStringArray(trackTypesResId);
							
                        expander.artist = playlistForExpansion.artist;
                        expander.folder = playlistForExpansion.folder;
                        expander.album = playlistForExpansion.album;
                        expander.format = playlistForExpansion.format;
						// The four arrays are matched by index, so each resource must list
						// tracks in the same order.
						tmpPlaylist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
				}
	        }
	        
	        if ((expander != null) && expander.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, playlistId);
	        }
	        else {
	        	if (tmpPlaylist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		        	
		        	// AudioService is given the expanded copy, which then replaces currentPlaylist.
		        	AudioService.onPlaylistExpanded(tmpPlaylist);
		        	
		            Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            currentPlaylist = tmpPlaylist;
		            i.putExtra(EXTRA_PLAYLIST_ID, tmpPlaylist.id);
		            localBroadcastManager.sendBroadcast(i);
		            
		            if (saveAfter) {
		            	// The status goes from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
		            	// after the expanded broadcast has been sent.
		            	savePlaylist(tmpPlaylist, filename);
		            }
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, playlistId);
	        	}
	        }
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in {@link #onStartCommand} because {@link #onHandleIntent} blocks while loading or expanding
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the Intent arrives, ahead of the queue, so a load or
		// expansion in progress can be stopped.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			// Mark loading and expanding as cancelled so that onHandleIntent stops early
			if (loader != null) {
        		loader.state = Playlist.PlaylistFileLoader.LoaderState.CANCELLED;
        	}
			
			if (expander != null) {
	    		expander.cancel();
	    	}
			
			// Stopping the service calls onDestroy, which cancels any loader or expander again;
			// Intents still queued are not handled.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
