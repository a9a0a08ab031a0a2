/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts and a status string kept in private shared
 * preferences. Callers build intents, for example with createLoadIntent, and other components poll
 * the static status helpers, which read that stored status rather than the service instance.
 * Loaded or expanded playlists are held in a static field, so a later expand or save acts on the
 * result of an earlier load. Cancel requests are caught in onStartCommand on the main thread and
 * set volatile flags that the worker checks after each long step.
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

public class Audio324485_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name is built from this prefix, which getActionPrefix exposes so
   * receivers can match them; the extra keys below use a different, shorter prefix.
   */
  private static final String ACTION_BASE = "com.mivorio.dev698216.app750107.Audio324485.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFS_NAME = "com.mivorio.dev698216.app750107.Audio324485.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static so it outlives each service instance: set after a successful load or expand and read
	 * by expand and save requests, and null until the first successful load or a call to
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the stored status for this instance; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Replaced by each load or save, so a cancel from the main thread reaches whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	static Intent createLoadIntent(final Context context, 
                                 final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio324485_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
		// however old it is; without this extra the worker would use 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the status last committed by setStatus, so it works from any context without a running
	 * service, and returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
	  return ACTION_BASE;
	}
	
  public Audio324485_PlaylistManager() {
    super("Audio324485_PlaylistManager");
  }
  
  /**
   * Updates the in-memory status and commits it synchronously, so the static getters see the new
   * value as soon as this returns.
   */
  private void setStatus(final PlaylistStatus status) {
  	this.status = status;
  	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
  	if (prefs != null) {
  		final SharedPreferences.Editor editor = prefs.edit();
  		if (editor != null) {
  			editor.putString(STATUS_KEY, status.name());
  			editor.commit();
  		}
  	}
  }
  
  /**
   * Returns the built playlist only when the loader neither failed nor was cancelled and the file
   * is fresh enough. Otherwise it returns null with the status set to STALE, ERROR_LOADING or
   * NOT_FOUND, or left at LOADING after a cancel so the caller can report it. Example: with
   * maxAgeInMS 86,400,000 and lastModified 90,000,000 ms before now, age is 90,000,000, which is
   * over the limit, so the status becomes STALE.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeInMS) {
  	Playlist playlist = null;
  	playlistStore = new Playlist.PlaylistLoader();
  	if (playlistStore != null) {
  		try {
        // Taken before loading so the time spent reading does not count toward the file's age.
        final long now = System.currentTimeMillis();
    		playlistStore.load(this, filename);
      	if (!(playlistStore.isCancelled() || playlistStore.hasFailed())) {
      		final long age = now - playlistStore.lastModified;
      		// A negative age means the file is dated after the load started, and it counts as
      		// stale along with anything older than the limit; a limit of 0 or less accepts any
      		// age.
      		if (maxAgeInMS > 0L && (age < 0L || age > maxAgeInMS)) {
      			setStatus(PlaylistStatus.STALE);
      		} else {
        		playlist = playlistStore.build(this);
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(playlist);
      		}
      	} else if (playlistStore.hasFailed()) {
      		setStatus(PlaylistStatus.ERROR_LOADING);
      	}
  		} catch (FileNotFoundException ffnex) {
  			setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException ioex) {
  			ioex.printStackTrace();
  			setStatus(PlaylistStatus.ERROR_LOADING);
    }
  	}
  	return playlist;
  }
  
  /**
   * Sends the current status name as the failure reason; filename and playlist id are attached
   * only when known, so receivers must handle their absence.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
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
  
  /**
   * Rejects a missing playlist or an empty filename with ERROR_SAVING before using the store. On
   * success it sends BROADCAST_PLAYLIST_SAVED with the filename, and on an I/O error it sets
   * ERROR_SAVING and sends the error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Wrapping the playlist in a new loader also makes it the one that onDestroy and cancel
    // intents see.
    playlistStore = new Playlist.PlaylistLoader(playlist);
    if (playlistStore != null) {
      try {
        playlistStore.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
      } catch (IOException e) {
    	e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
	
	@Override
	public void onCreate() {
		super.onCreate();
    // Must be set before any intent is handled, since every result path sends through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save keeps running; loads
		// are cancelled here, and expansions below are cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
  
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        Playlist playlist = null;
        // LOADING is stored before the filename is checked, so the static helpers report work in
        // progress at once.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If the extra is absent the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms.
        final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeInMS);
        // Checked after loading because a cancel may arrive while the loader runs; any of the
        // three signals makes the outcome CANCELLED_LOADING and overrides the status that
        // loadPlaylist set.
        if (cancelled || 
        	  (playlistStore != null && playlistStore.isCancelled()) || 
        	  (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // A null result without a cancel means STALE, NOT_FOUND or ERROR_LOADING, and that status
        // goes in the broadcast so receivers can tell the cases apart.
        if (playlist == null) {
        	final Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
    	    broadcaster.sendBroadcast(broadcast);        	
        } else if (playlist != null) {
        	final Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before broadcasting, so receivers that call getCurrentPlaylist see the new
          // playlist.
          setCurrentPlaylist(playlist);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    broadcaster.sendBroadcast(broadcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion builds a new playlist from the current one's metadata plus tracks read from
        // four string-array resources whose ids come in the intent.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;
        final Resources resources = getResources();
        Playlist expandedPlaylist = null;
        // Each resource id is 0 when its extra is missing.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saveAfterExpanding = false;
        // An empty filename turns saving off; a missing one can still turn it on, and savePlaylist
        // then rejects the request with ERROR_SAVING.
        if (!"".equals(filename)) {
        	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	broadcastError((String)null, playlist.id);
        	return;
        } else if (resources != null) {
        	playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        	if (playlistExpander != null) {
        		final String[] files = resources.getStringArray(filesResId);
        		final String[] titles = resources.getStringArray(titlesResId);
        		final String[] descriptions = resources.getStringArray(descriptionsResId);
        		final String[] trackTypes = resources.getStringArray(trackTypesResId);
        		// The expanded playlist keeps the current playlist's id and title from the
        		// builder's constructor, and these four fields are copied over before tracks are
        		// added.
        		playlistExpander.description = playlist.description;
        		playlistExpander.author = playlist.author;
        		playlistExpander.imageUrl = playlist.imageUrl;
        		playlistExpander.link = playlist.link;
        		expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        	}
        }
        // A cancel during the build wins over the result, even a non-null one.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError((String)null, playlistId);
          return;
        }
        // Reached when resources were unavailable or the builder produced no playlist.
        if (expandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError((String)null, playlistId);
          return;
        }
        
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        
        if (expandedPlaylist != null) {
        	final Intent broadcast = new Intent();
        	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(expandedPlaylist);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    	    broadcaster.sendBroadcast(broadcast);
        }
        
        // Saving runs after the expanded broadcast, so receivers first see EXPANDED and then SAVED
        // or an error.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else if (ACTION_SAVE.equals(action)) {
      	// SAVING is stored before savePlaylist does its own checks, so isSavingOrExpanding reports
      	// true even for a request that is about to be rejected.
      	setStatus(PlaylistStatus.SAVING);
      	final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
      	// Cancellation is handled in onStartCommand
      }
    }
	}
}
