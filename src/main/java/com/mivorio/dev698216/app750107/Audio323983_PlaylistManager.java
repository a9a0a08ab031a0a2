/*
 * Runs playlist requests one at a time on the worker thread of an IntentService: LOAD reads a
 * playlist file, EXPAND rebuilds the in-memory playlist with tracks from string-array resources,
 * and SAVE writes the in-memory playlist to a file. Each step records its progress in both the
 * volatile status field and shared preferences through setStatus, so the static getters can report
 * it to other components from any thread. Results go out as local broadcasts. The static
 * currentPlaylist carries a loaded playlist over to later EXPAND and SAVE requests. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach the loader or expander while a
 * request is still running.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio323983_PlaylistManager extends IntentService {
	
	// statics
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status; setStatus keeps it equal to the preference value, and the
	 * broadcasts put it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by load and save; volatile because the worker thread assigns it while onStartCommand
	 * and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only ever set to true, by ACTION_CANCEL; nothing here sets it back, so later LOAD or EXPAND
	 * requests in the same instance stop at their cancelled check.
	 */
	private volatile boolean cancelled;
    // local broadcaster so other components can see messages/events
    private LocalBroadcastManager broadcaster;

    public Audio323983_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio323983_PlaylistManager");
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed. Each case leaves its own status: STALE, NOT_FOUND, ERROR_LOADING (also
     * for a failed loader), or LOADING after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) try {
    		// Start time is taken before loading, so a file's age is measured from the moment
    		// loading began and not from when it finished.
    		long loadStartTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Age check, for example: with maxAgeMillis 86,400,000 and a file modified
				// 90,000,000 ms before the start, the file is stale; a negative age (modified
				// after the start) is also stale; maxAgeMillis 0 skips the check.
				long fileAge = loadStartTime - loader.lastModified;
				if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
					// file too old to use
					setStatus(PlaylistStatus.STALE);
					return null;
				}
	    		// Built only after the age check passes; AudioService is told before the caller
	    		// sends its LOADED broadcast.
	    		playlist = loader.build(this);    			    		
	    		setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

    /**
     * Creates an intent for loading the playlist.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it is delivered to this service; max age 0 turns the
        // staleness check off.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio323983_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private final static String prefsName = "com.mivorio.dev698216.app750107.Audio323983.PlaylistManager";
    public static String getPrefsName() {
    	// Adds a trailing dot, unlike prefsName itself, which names the preferences file and
    	// prefixes the actions.
    	return prefsName + ".";
    }
    
    private static final String PREF_STATUS = "STATUS";
    /**
     * Reads the value setStatus persisted, so it works from any component with a Context, even
     * when the service is not running; UNKNOWN when nothing was ever stored, and valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Static, so the playlist outlives a service instance and is seen by every later request in
     * the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end in
		// a save.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        // Created here so the broadcaster exists before any onHandleIntent call uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
   
    @Override
    public void onDestroy() {
        // A loader is left alone during SAVING so that a save in progress can finish; a running or
        // pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING
        		&& loader != null
        		&& (loader.isRunning() || loader.isPending())) {
        	loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null
        		&& (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports it while the file is read.
                setStatus(PlaylistStatus.LOADING);
            	boolean wasLoaded = false;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is missing; createLoadIntent always stores
                // 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                	// can't do much without a file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, because onStartCommand can set the flag or cancel the
                // loader while loadPlaylist runs.
                if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;                	
                }
            	if (playlist != null) {
	                wasLoaded = true;
	                if (playlist != null) {
	                	Intent msg = new Intent();
				        msg.setAction(BROADCAST_PLAYLIST_LOADED);
				        msg.addCategory(Intent.CATEGORY_DEFAULT);
	                	// A successful load replaces the shared playlist before receivers learn
	                	// its id.
	                	currentPlaylist = playlist;
	                	msg.putExtra(EXTRA_FILENAME, filename);
	                	msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    // send broadcast to local receiver
					    broadcaster.sendBroadcast(msg);	                	
	                }
            	}
                if (!wasLoaded) {
                	Intent msg = new Intent();
			        msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        msg.addCategory(Intent.CATEGORY_DEFAULT);
			        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
			        // apart.
			        msg.putExtra(EXTRA_STATUS, status.name());
			        msg.putExtra(EXTRA_FILENAME, filename);
			        // send broadcast to local receiver
			        broadcaster.sendBroadcast(msg);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the playlist left by an earlier LOAD or setCurrentPlaylist,
            	// not on a file.
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
            	}
            	String playlistId = playlist.id;
            	// The four ids name string arrays that are read and passed to addTracks together;
            	// each defaults to 0 when its extra is absent.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Save needs the flag and a non-empty name; a null filename passes this test, and
            	// savePlaylist then rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	Playlist newPlaylist = null;
            	if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
            	} else if (playlist != null) {
                	Resources res = getResources();
                	if (res != null) {
                    	// The builder starts from the old id and title; link, description and
                    	// author are copied below so they carry over.
                    	this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    	if (this.expander != null) {
	                    	String[] streams = res.getStringArray(filesResId);
	                    	String[] titles = res.getStringArray(titlesResId);
	                    	String[] descriptions = res.getStringArray(descriptionsResId);
	                    	String[] trackTypes = res.getStringArray(trackTypesResId);
	                    	expander.title = playlist.title;
                        	expander.link = playlist.link;
	                    	expander.description = playlist.description;
	                    	expander.author = playlist.author;
	                    	newPlaylist = expander.addTracks(
	                    			streams,
	                    			titles,
	                    			descriptions,
	                    			trackTypes).build();}}}
                // Catches a cancel delivered through onStartCommand or onDestroy while the tracks
                // were being added.
                if (expander != null && expander.isCancelled()) {
                    // error expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (newPlaylist != null) {
                    // successfully expanded
                    // set status
                    setStatus(PlaylistStatus.EXPANDED);
                    // give AudioService a reference to it
                    AudioService.onPlaylistExpanded(playlist);
                    // send broadcast message
                    Intent msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	msg.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = newPlaylist;
                	msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                	// send broadcast to local receiver
				    broadcaster.sendBroadcast(msg);
				    // save?
				    if (saveAfterExpanding) {
            			savePlaylist(newPlaylist, filename);				    	
				    }
                } else {
                    // error expanding
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);                		
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist or an empty filename ends in ERROR_SAVING via
            	// savePlaylist.
            	savePlaylist(currentPlaylist, filename);            	
            } else if (ACTION_CANCEL.equals(action)) {
            	
            }
        }
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Reuses the loader field; because status is SAVING, onDestroy will not cancel it.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) try {
				loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
	            // send broadcast message
	            Intent msg = new Intent();
	            msg.setAction(BROADCAST_PLAYLIST_SAVED);
	            msg.addCategory(Intent.CATEGORY_DEFAULT);
	            msg.putExtra(EXTRA_FILENAME, filename);
			    // send broadcast to local receiver
			    broadcaster.sendBroadcast(msg);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
        // Reached on a null playlist, a missing filename or an IOException; success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);    	
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
		if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(PREF_STATUS, status.name());
	    		// commit writes synchronously, so getStatus in other components sees the new value
	    		// once this returns.
	    		editor.commit();
	        }
		}
    }
    
    /**
     * Sends the status that is current at call time; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // send broadcast to local receiver
	    broadcaster.sendBroadcast(msg);    	
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// Asks the service to stop; onDestroy then repeats the cancellation checks.
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
     * Events
     */

    // broadcasts
    public final static String BROADCAST_ERROR = prefsName + ".broadcast.ERROR"; 
    /**
     * Broadcast actions are prefixed with prefsName, so receivers must register these exact
     * strings with the local broadcaster.
     */
    public final static String BROADCAST_PLAYLIST_EXPANDED = prefsName + ".broadcast.PLAYLIST_EXPANDED"; 
    public final static String BROADCAST_PLAYLIST_LOADED = prefsName + ".broadcast.PLAYLIST_LOADED"; 
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = prefsName + ".broadcast.PLAYLIST_NOT_LOADED"; 
    public final static String BROADCAST_PLAYLIST_SAVED = prefsName + ".broadcast.PLAYLIST_SAVED"; 

    /**
     * Actions
     */
    // load the playlist file into memory
    public final static String ACTION_LOAD = prefsName + ".action.LOAD";
    // expand the loaded playlist
    public final static String ACTION_EXPAND = prefsName + ".action.EXPAND";
    // save the in-memory playlist to a file
    public final static String ACTION_SAVE = prefsName + ".action.SAVE";
    // stop what we're doing
    public final static String ACTION_CANCEL = prefsName + ".action.CANCEL";

	/**
     * EXTRAs
     */
    // working file resource ids
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID"; 
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID"; 
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // filename extras
    public final static String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in int arithmetic before it is widened to
     * long.
     */
    public final static long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // result status
    public final static String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS"; 
    // playlist id extra
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID"; 
    // save after expanding
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

}
