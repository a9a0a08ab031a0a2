/*
 * Runs playlist work on a background worker thread. It loads a playlist file and checks its age,
 * expands the loaded playlist with tracks from string-array resources, and saves it back to a
 * file. Progress is reported two ways: through a status persisted in private SharedPreferences and
 * through local broadcasts. The static loadedPlaylist is the state shared between actions, so
 * EXPAND and SAVE work on whatever an earlier LOAD, EXPAND or setLoadedPlaylist left there. CANCEL
 * is acted on in onStartCommand, which flags the loader and builder that the worker thread may be
 * using at that moment.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio564402_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate, so every broadcast sent from onHandleIntent goes through it and stays
	 * inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so it outlives a single service instance. LOAD and EXPAND write it; EXPAND and SAVE
	 * read it as their input.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory twin of the persisted status; broadcastError and the NOT_LOADED broadcast read it
	 * to report why an action ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * another thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	public Audio564402_PlaylistManager() {
		super("Audio564402_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; the one-day default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564402_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", filename);
		long maxAge = 0;
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Returns a built playlist only when the file is fresh enough, and notifies AudioService
	 * before returning it; every other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				// Returns null, so onHandleIntent reports either cancellation or NOT_LOADED with
				// status ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				long lastModified = loader.lastModified;

				// The file timestamp and now are both wall-clock milliseconds, so a file dated in
				// the future gives a negative age.
				long age = now - lastModified;

				// With a max age of one day (86400000) and a file two days old, age is 172800000,
				// which exceeds it, so the result is STALE; a max age of 0 or less skips the check
				// entirely.
				if ((maxAgeMilliSecs <= 0) || ((age >= 0) && (age <= maxAgeMilliSecs))) { // We have a valid copy
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH); // Playlist is ready to be used.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so other components can ask about progress without binding to
	 * the service; it returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager", MODE_PRIVATE);
		if (null != preferences) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	/**
	 * EXPANDING counts as loading here as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * On success it broadcasts SAVED with the filename and returns. A null playlist, a null or
	 * empty filename, or an IOException falls through to ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev698216.app750107.Audio564402.PlaylistManager", MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) { intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", filename); }
		if (null != playlistId) { intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlistId); }
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is not cancelled so the file write can finish; a running or pending load
	 * or expansion is told to stop.
	 */
	@Override public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (null != loader)) {
			if (loader.isRunning() || loader.isPending()) { loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED; }
		}

		if ((null != builder) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the intent carries no max age; intents
				// from createLoadIntent always carry 0.
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((null == filename) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is tested before the null result, so a cancelled load reports
					// CANCELLED_LOADING through the error broadcast instead of NOT_LOADED.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != builder) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == playlist) {
						Intent i1 = new Intent();
						i1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i1.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i1.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", status.name());
						i1.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(i1);
					} else if (null != playlist) {
						Intent i2 = new Intent();
						i2.setAction(BROADCAST_PLAYLIST_LOADED);
						i2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers can fetch the playlist
						// with getLoadedPlaylist.
						loadedPlaylist = playlist;
						i2.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", filename);
						i2.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(i2);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) { // EXPAND
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expansion needs a playlist already in memory; without one it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = loadedPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;

					// Resource ids default to 0 when the extra is absent.
					int filesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so save then depends only on the
					// boolean extra, and savePlaylist turns that null into ERROR_SAVING.
					boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) { // Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (null != playlist) {
						Resources resources = getResources();
						if (null != resources) {
							// The builder keeps the id, title and metadata of the loaded playlist
							// and adds tracks from four parallel resource arrays.
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

							if (null != builder) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								builder.description = playlist.description;
								builder.author = playlist.author;
								builder.imageUrl = playlist.imageUrl;
								builder.link = playlist.link;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A builder cancelled by CANCEL or onDestroy during build reports
					// CANCELLED_EXPANDING even if a playlist was produced.
					if ((null != builder) && builder.isCancelled()) { // Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (null != expandedPlaylist) {
							Intent i3 = new Intent();
							i3.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i3.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// so a later SAVE writes the expanded version.
							loadedPlaylist = expandedPlaylist;
							i3.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(i3);
						}

						if (save) {
							// The status moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					} else { // Broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // Broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) { // SAVE
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever is in memory; if nothing has been loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist expandedPlaylist = loadedPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");

				savePlaylist(expandedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) { // CANCEL
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is still busy. stopSelf leads to onDestroy, and the CANCEL intent is still queued, but
	 * onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) { // CANCEL
				cancelled = true;

				if (null != loader) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (null != builder) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Prefix shared by every action and broadcast name; getPrefix exposes it so receivers can
	 * build matching filters.
	 */
	private static final String PREFIX = "com.mivorio.dev698216.app750107.Audio564402.PlaylistManager.";

	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * Broadcast actions sent through the local broadcast manager; BROADCAST_ERROR covers load,
	 * expand and save failures, with the status extra telling them apart.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
}
