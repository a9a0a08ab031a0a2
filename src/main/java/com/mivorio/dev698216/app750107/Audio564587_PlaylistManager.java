package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a single worker thread, so LOAD, EXPAND and SAVE
 * never overlap. Only onStartCommand and onDestroy run alongside them.
 */
public class Audio564587_PlaylistManager extends IntentService {
	// Broadcasts
	private static final String PLAYLIST_SAVED = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_LOADED = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.broadcast.ERROR";
	// Intent Extras
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Actions
	private static final String SAVE = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.SAVE";
	private static final String LOAD = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.EXPAND";
	private static final String CANCEL = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.action.CANCEL";
	// Shared Preferences
	private static final String STATUS = "STATUS";
	private static final String PLAYLISTMANAGER_SHARED_PREFERENCES = "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager";

	/**
	 * This is static, so the playlist outlives each service instance and is shared with every
	 * caller of getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio564587_PlaylistManager() {
		super("Audio564587_PlaylistManager");
	}

	/**
	 * Creates the intent that starts this service to load a playlist from the
	 * specified file asynchronously. If the service is already performing a
	 * task this action will be queued.<br/>
	 * <br/>
	 * The following broadcasts may be returned:
	 * <ul>
	 * <li>{@link #PLAYLIST_LOADED} - when the playlist is successfully loaded.
	 * The loaded playlist is set as the {@link AudioService} playlist and the
	 * current playlist in the PlaylistManager</li>
	 * <li>{@link #PLAYLIST_NOT_LOADED} - if the playlist could not be loaded.
	 * You can check the status in the broadcast itself or by using
	 * {@link #isLoading(android.content.ContextWrapper)} </li>
	 * </ul>
	 * Both broadcasts have the {@link #EXTRA_FILENAME} in their intent extra
	 * data.
	 * 
	 * @param context
	 *            - usually a service or an activity
	 * @param filename
	 *            - filename to read the playlist from
	 * @return the intent to launch for this service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio564587_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from file
	 * 
	 * @param filename
	 *            - filename to read the playlist from
	 * @param maxAge
	 *            - maximum age in milliseconds, or 0 for no limit
	 * @return playlist that was loaded otherwise null
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
                long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
                // The time is taken before the load, so a file written during the load gives a
                // negative age and counts as stale. For example, with maxAge 86400000 (24 hours),
                // a file last modified 90000000 ms earlier is stale.
                long age = now - loader.lastModified;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// ensure the audio service playlist is set
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// The status is stored by its enum name. Renaming or removing a PlaylistStatus
			// constant makes valueOf throw IllegalArgumentException for a value saved earlier.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Prefix of the PlaylistManager's action and broadcast names
	 * 
	 * @return the prefix
	 */
	public static String getPrefix() {
		// Action and broadcast names start with this prefix, but the extra names do not.
		return "com.mivorio.dev698216.app750107.Audio564587.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;

		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			Intent intent;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				intent = new Intent();
				intent.setAction(PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so readStatus elsewhere sees the new status as soon
				// as this returns. broadcastError reads the status field, so set the status before
				// broadcasting.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expansion can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status == PlaylistStatus.SAVING) {
			// a save in progress is left to complete
		} else {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		// The loader is marked cancelled only when no save is under way, but the builder is
		// cancelled either way.
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent broadcast;
			if (LOAD.equals(action)) {
				// The status is set before the filename is checked, so isLoading reports true from
				// the start of the task.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 hour) default applies only when the extra is absent.
                // createLoadIntent always puts 0, which turns the age check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// load the playlist
					Playlist playlist = loadPlaylistFile(filename, maxAge);
					// stop now if cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// report whether the playlist was loaded
					if (playlist == null) {
						broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, such as NOT_FOUND,
						// STALE or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
						return;
					}
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// expand a playlist
				// (1) use the playlist set by a previous load or use the current
				// playlist
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = null;
				if (originalPlaylist != null) {
					originalPlaylistId = originalPlaylist.id;
				}
				// (2) expand using the resources specified which contain the
				// data
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist is still
				// called and reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (originalPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the original id and path, so the expanded playlist is
						// broadcast under the same id as the one it replaces.
						builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						if (builder != null) {
							String[] strings = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// keep the original cover, description, url and
							// extra data
							builder.imageUrl = originalPlaylist.imageUrl;
							builder.description = originalPlaylist.description;
							builder.link = originalPlaylist.link;
							builder.author = originalPlaylist.author;
							expandedPlaylist = builder.addTracks(strings, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (builder != null) {
					if (builder.isCancelled()) {
						// status has changed to cancelled so return current
						// state
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalPlaylist);
					// update the PlaylistManager's playlist
					if (expandedPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// (3) save the expanded playlist to the given file
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if (SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It reports ERROR_SAVING when there is no current
				// playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (CANCEL.equals(action)) {
				// no need to do anything special here
				// the cancelled flag will have been set
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so a task already
				// running on the worker thread sees the cancellation through these volatile fields
				// instead of waiting behind it.
				cancelled = true;
				// stop any running load or expansion
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
