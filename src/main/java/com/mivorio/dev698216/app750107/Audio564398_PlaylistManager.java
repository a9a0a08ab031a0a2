/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Callers start it with ACTION_LOAD,
 * ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL intents, and onHandleIntent sends them on to
 * loadPlaylist, a PlaylistBuilder expansion or savePlaylist. Each stage writes its PlaylistStatus
 * to the instance field and to SharedPreferences, so the static getStatus helpers can read
 * progress from any context. The loaded or expanded playlist is kept in a static field, and expand
 * and save requests act on whatever it holds, so a load must succeed first.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev698216.app750107.Playlist.PlaylistBuilder;
import com.mivorio.dev698216.app750107.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564398_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds the last status under the key STATUS;
	 * setStatus writes it and getStatus reads it.
	 */
	static final String PREFS_KEY = "com.mivorio.dev698216.app750107.Audio564398.PlaylistManager";
	
	static final String ACTION_PREFIX = "com.mivorio.dev698216.app750107.Audio564398.PlaylistManager.";	
	/**
	 * Outcome broadcasts sit under an extra broadcast. segment, so none of them equals a request
	 * action.
	 */
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Extras use their own namespace, which is not built from ACTION_PREFIX, so senders and
	 * receivers must use these constants rather than composing keys.
	 */
	static final String EXTRA_PREFIX = "com.mivorio.dev698216.app750107.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static final String ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	static final String ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Static so the playlist outlives each service instance: an IntentService stops itself once
	 * its queue is empty, but later expand and save requests and getCurrentPlaylist still need it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader or builder the worker thread is using.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status, used when building broadcasts; static queries see only
	 * the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by an ACTION_CANCEL request and never cleared on this instance, so later load and expand
	 * requests handled by it report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Returns UNKNOWN until a status has been stored; after that, the enum constant whose name
	 * setStatus last saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Passes a maximum age of 0, which loadPlaylist treats as no limit, so this intent accepts a
	 * saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio564398_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio564398_PlaylistManager() {
		super("Audio564398_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status. If the
	 * loader is cancelled during open, it returns null without touching status, which stays
	 * LOADING; if it fails, the status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local so a cancel arriving on the main thread can reach
		// the running loader.
		loader = new PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The clock is read before loading, so the age below is measured from the start of the
			// request.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// With maxAgeMillis 86400000 and a file last modified 90000000 ms before the clock
			// reading, the age exceeds the limit and the result is STALE; a negative age, meaning
			// a modification time after the reading, is also STALE.
			long ageMillis = currentTimeMillis - loader.lastModified;
			// A non-positive maximum age accepts a saved playlist of any age.
		    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the new playlist before onHandleIntent broadcasts the
				// result.
				AudioService.onPlaylistLoaded(playlist);
		    } else {
		    	setStatus(PlaylistStatus.STALE);
		    }
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast
	 * and no file access.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving reuses the loader field, and onDestroy leaves it uncancelled while the status is
		// SAVING, so a write in progress runs to the end.
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets the field first, then commits synchronously on the calling thread, so the stored value
	 * is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must run before this call to
	 * report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// One manager per instance carries every broadcast this service sends.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone; otherwise a pending or running load and a pending or
		// running expansion are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
	    final String action = intent.getAction();
	    if (ACTION_LOAD.equals(action)) {
	    	setStatus(PlaylistStatus.LOADING);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	// Defaults to one day.
	    	final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	    			86400000L);
	    	// A null or empty filename fails at once, after LOADING has already been stored.
	    	if (filename == null || "".equals(filename)) {
		    	setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
		    	return;
	    	}
	    	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	    	// Cancellation by flag, loader or builder overrides any result, including a playlist
	    	// that did load; receivers get CANCELLED_LOADING.
	    	if (cancelled
	    			|| (loader != null && loader.isCancelled())
	    			|| (expander != null && expander.isCancelled())) {
	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(filename, null);
	    		return;
	    	}
	    	// EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
	    	// open was cancelled.
	    	if (playlist == null) {
	    		Intent broadcast = new Intent();
        		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		broadcast.putExtra(EXTRA_STATUS, status.name());
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
  	    		broadcaster.sendBroadcast(broadcast);
    			return;
	    	}
	    	if (playlist != null) {
				Intent broadcast = new Intent();
	    		broadcast.setAction(ACTION_PLAYLIST_LOADED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		// Only a successful load replaces the shared playlist; failed loads leave the
	    		// earlier one in place.
	    		currentPlaylist = playlist;
	    		broadcast.putExtra(EXTRA_FILENAME, filename);
	    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  	    		broadcaster.sendBroadcast(broadcast);
			}
	    } else if (ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	// Works from a snapshot of the shared playlist, so a setCurrentPlaylist call during
	    	// expansion does not change the source.
	    	final Playlist cPlaylist = currentPlaylist;
	    	if (cPlaylist == null) {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	    	final String playlistId = cPlaylist.id;
	    	Playlist playlist = null;
	    	// Each resource ID defaults to 0, which names no resource, so callers must pass all
	    	// four arrays.
	    	int fileLibId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleLibId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descLibId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeLibId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean resume = false;
			// Only an empty filename turns saving off; a null filename still reads the flag, and
			// savePlaylist then rejects it with ERROR_SAVING.
			if (!"".equals(filename)) {
				resume = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				// Reported here; no expansion is attempted.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, cPlaylist.id);
	    		return;
			} else if (cPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
	    			// The builder starts from the current playlist's id and title and copies its
	    			// other metadata, so the expanded playlist keeps these and gains the tracks
	    			// from the four resource arrays.
	    			expander = new PlaylistBuilder(cPlaylist.id, cPlaylist.title);
					if (expander != null) {
						String[] items = resources.getStringArray(fileLibId);
						String[] titles = resources.getStringArray(titleLibId);
						String[] descriptions = resources.getStringArray(descLibId);
						String[] trackTypes = resources.getStringArray(trackTypeLibId);
						expander.description = cPlaylist.description;
						expander.link = cPlaylist.link;
						expander.author = cPlaylist.author;
						expander.imageUrl = cPlaylist.imageUrl;
		    			playlist = expander
		    								.addTracks(items, titles, descriptions, trackTypes)
		    								.build();
					}
				}
			}
			// A cancel that arrived during the build reports CANCELLED_EXPANDING and discards the
			// built playlist.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, cPlaylist.id);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the snapshot taken before expansion, not the newly built
				// playlist.
				AudioService.onPlaylistExpanded(cPlaylist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
    		if (playlist != null) {
				Intent broadcast = new Intent();
	    		broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    		// The shared playlist is replaced before receivers are told, so getCurrentPlaylist
	    		// returns the expanded one when they react.
	    		currentPlaylist = playlist;
	    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
  	    		broadcaster.sendBroadcast(broadcast);				
			}
			// Saves the expanded playlist under the given filename; its saved or error broadcast
			// follows the expanded one.
			if (resume) {
				savePlaylist(playlist, filename);
			}
	    } else if (ACTION_SAVE.equals(action)) {
	    	// The save uses whichever shared playlist is current; if there is none, savePlaylist
	    	// reports ERROR_SAVING.
	    	setStatus(PlaylistStatus.SAVING);
	    	Playlist cPlaylist = currentPlaylist;
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	savePlaylist(cPlaylist, filename);
	    } else if (ACTION_CANCEL.equals(action)) {
	    	// Cancellation is handled in onStartCommand.
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
		    final String action = intent.getAction();
		    // Cancellation is handled here because onStartCommand runs on the main thread when the
		    // intent arrives, while onHandleIntent would see the intent only after the running
		    // request finished.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (loader !=  null) {
		    		loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
		    	}
		    	if (expander != null) {
		    		expander.cancel();
		    	}
		    	// Stopping the service leads to onDestroy, which cancels any loader or builder
		    	// still pending or running.
		    	stopSelf();
		    }
        }
		// The cancel intent still goes to the superclass, so it is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
