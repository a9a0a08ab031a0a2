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

public class Audio564399_PlaylistManager extends IntentService {
	/**
	 * Static constants
	 */
	
	// Action prefix for starting broadcast
	private static final String ACTION_PREFIX = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.";
	
	// Actions for starting service for various reasons
	private static final String ACTION_LOAD = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.action.CANCEL";

	// Actions for sending broadcast messages when done
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager.broadcast.ERROR";
	
	// Extras that accompany start intent
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extras that accompany broadcast intent
	public static final String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";
	
	// Keys for storing status between service startups
	private static final String STATUS_PREFS_KEY = "com.mivorio.dev698216.app750107.Audio564399.PlaylistManager";
	private static final String STATUS_PREFS_KEY_STATUS = "STATUS";
	
	// Default maximum age for a loaded playlist (one day in milliseconds)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static variables
	 */
	
	// Stores currently-loaded playlist
	private static Playlist sharedPlaylist;
	
	/**
	 * Non-static variables
	 */
	
	// Stores status of loading, expanding, saving
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Sends broadcast messages when done
	private LocalBroadcastManager broadcastManager;

	// Allows loading to be cancelled
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	// Set when a cancel request arrives (volatile since can be changed from other threads)
	private volatile boolean cancelled;

	public Audio564399_PlaylistManager() {
		super("Audio564399_PlaylistManager");
	}

	/**
	 * Static methods
	 */

	// Static helper method to create intent for loading playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564399_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist, so any saved playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Static helper method to read status of service from storage
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read status from shared preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so the static helpers can read it without a service
		// instance.
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_KEY, 0);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	// Static helper method to get prefix for actions
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Static method to set currently-loaded playlist
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	// Static method to get currently-loaded playlist
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	// Static method to read expanding status of service from storage
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	// Static method to read loading or expanding status of service from storage
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	// Static method to read saving or expanding status of service from storage
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Private methods
	 */
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store status in shared preferences
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_KEY, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status name, so callers must set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	// Loader helper method
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus error = PlaylistStatus.ERROR_LOADING;
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A playlist is built only when the loader is neither cancelled nor failed.
				// Otherwise null is returned, and a failed load sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check age
					long age = now - loader.lastModified;
					// A limit of zero or less accepts any age. A negative age (modified after now)
					// counts as stale. Example: with the one-day limit of 86400000, a file
					// modified 90000000 ms ago is stale.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else {
					playlist = null;
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				return playlist;
			}
			catch (FileNotFoundException e) {
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			// Reached only after an exception. A missing file gives NOT_FOUND and other I/O
			// failures give ERROR_LOADING.
			setStatus(error);
		}
		return playlist;
	}

	// Saver helper method
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the saver, and onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
			}
			catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}
			if (saved) {
				setStatus(PlaylistStatus.SAVED);
				
				// Send broadcast with playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Overridden methods
	 */
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is reused for saving, so it is left running during SAVING to let the write
		// finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			// Cancel the loader unless a playlist is being saved
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Status is written before anything else so that static readers such as
			// isLoadingOrExpanding see LOADING while the load runs.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is one day, but createLoadIntent always passes 0, which
				// turns the age check off.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					// Load playlist unless it is stale
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		
					// Loading was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// Playlist loaded, broadcast it
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The shared playlist is replaced before the broadcast, so receivers
							// calling getSharedPlaylist get the new playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Playlist is either not found, stale, or there was a loading error
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING)
						// tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// No filename to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;

				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// Get integer resource IDs for tracks, titles, etc. from file
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get the filename in which to save expanded list
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Check if we should save after expanding
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(files_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								
								// Copy the settings from the provisional list to the expanded one
								expander.folder = playlist.folder;
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								
								// Expand the list of files, note preservation of settings above
								expanded = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// Expanding was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify audio service about the playlist that was expanded
						AudioService.onPlaylistExpanded(playlist);
						
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the shared one before the broadcast,
							// and before the optional save.
							sharedPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Save the expanded playlist?
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					}
					else {
						// Could not load local file list for some reason
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(sharedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	// Lets you get special signal to cancel
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here, as the intent arrives, because onHandleIntent runs requests
			// one at a time. A cancel placed in that queue would only be seen after the running
			// load or expand had finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
