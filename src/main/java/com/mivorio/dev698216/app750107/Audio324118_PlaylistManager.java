/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the current one plus four string-array
 * resources, and SAVE (and save-after-expand) goes through savePlaylist. Each step records a
 * PlaylistStatus both in a field and in a private SharedPreferences file, so the static query
 * helpers can read it from any context. The static currentPlaylist is shared state: a successful
 * load or expand replaces it, and EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on
 * the main thread, setting flags that the worker checks after its long steps.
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
import com.mivorio.dev698216.app750107.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio324118_PlaylistManager extends IntentService {

	static final String LOAD = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.LOAD";
	static final String EXPAND = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.EXPAND";
	static final String SAVE = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.SAVE";
	static final String CANCEL = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.action.CANCEL";

	static final String PLAYLIST_LOADED = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ERROR = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.broadcast.ERROR";

	// used when a load request carries no maximum age (one day)
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	static final class Extra {
		static final String FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
		static final String MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
		static final String PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";
		static final String FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Static, so it outlives any one service instance; it is replaced only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent runs on the worker; loader holds the loader for a load or for a save,
	 * whichever ran last.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never cleared in this class, so later LOAD and EXPAND requests handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcast intents take their STATUS extra from
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String PREFS_FILE = "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager";
	private LocalBroadcastManager broadcaster;

	public Audio324118_PlaylistManager() {
		super("Audio324118_PlaylistManager");
	}

	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( LOAD, null, context, Audio324118_PlaylistManager.class );
		intent.putExtra( Audio324118_PlaylistManager.Extra.FILENAME, filename );
		// Zero turns off the age check in loadPlaylist, so intents made here accept a file of any
		// age; the one-day default applies only when the extra is absent.
		intent.putExtra( Audio324118_PlaylistManager.Extra.MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Returns null for a cancelled, failed, stale or missing load, setting a matching status in
	 * every case but cancellation, so onHandleIntent can report why through the status. The clock
	 * is read before the load, so age is measured from the start of the request. Example: with
	 * max_age_millis 86400000 and lastModified 90000000 ms before now, age exceeds the limit and
	 * the result is STALE; a lastModified in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist( String filename, long max_age_millis ) {

		Playlist pl=null;
		loader = new PlaylistLoader();
		if (loader == null) return pl;
		try {
			long now = java.lang.System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without changing the status, so the caller still sees
			// the status it set.
			if (loader.isCancelled()) return pl; // cancelled
			if (loader.hasFailed()) { setStatus( PlaylistStatus.ERROR_LOADING ); return pl; } // error
			long age = now - loader.lastModified;
			if (max_age_millis > 0) {
				if ((age < 0) || (age > max_age_millis)) {
					setStatus(PlaylistStatus.STALE);
					return pl;
				}
			}
			pl = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is notified before onHandleIntent broadcasts PLAYLIST_LOADED.
			AudioService.onPlaylistLoaded(pl);
		} catch (FileNotFoundException e) {
			setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return pl;

	}

	/**
	 * Reads the persisted status rather than a field, so callers need no service instance. A
	 * stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pm_status = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if ((pm_status != null) && (pm_status.contains( "STATUS" ))) {
			status = PlaylistStatus.valueOf( pm_status.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	public static String getPackagePrefix() {
		return "com.mivorio.dev698216.app750107.Audio324118.PlaylistManager.";
	}
	
	static void setCurrentPlaylist( Playlist pl ) {
		currentPlaylist = pl;	
	}

	/**
	 * Rejects a null playlist or null/empty filename with ERROR_SAVING and an ERROR broadcast,
	 * otherwise writes through a new PlaylistLoader that replaces the loader field.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null );
			return;
		}
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);		
			broadcastError( filename, null );			
			return;
		}
		// While the status is SAVING, onDestroy leaves this loader running instead of cancelling
		// it.
		setStatus( PlaylistStatus.SAVING );
		loader = new PlaylistLoader( playlist );
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction( PLAYLIST_SAVED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( Extra.FILENAME, filename );
			broadcaster.sendBroadcast(intent);			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null );
		}

	}

	private void setStatus(PlaylistStatus pl_status) {
		status = pl_status;
		SharedPreferences pm_status = getSharedPreferences( PREFS_FILE, MODE_PRIVATE );
		if (pm_status != null)
		{
			SharedPreferences.Editor editor = pm_status.edit();
			if (editor != null) {
				editor.putString("STATUS", pl_status.name());
				// commit writes synchronously, so a getStatus call from another component sees the
				// new value as soon as this returns.
				editor.commit();
			}
		}
		
	}
	
	/**
	 * Callers set the status first; the STATUS extra is what tells receivers which operation
	 * failed and why.
	 */
	private void broadcastError( String filename, String playlist_id ) {
		Intent intent = new Intent();
		intent.setAction( Audio324118_PlaylistManager.ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( Extra.STATUS, status.name() );
		if (filename != null) intent.putExtra( Extra.FILENAME, filename );
		if (playlist_id != null) intent.putExtra( Extra.PLAYLIST_ID, playlist_id );
		broadcaster.sendBroadcast(intent);					
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;	
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Because the status is persisted, these report the last state written even when no service
	 * instance is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
    public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled and
		// a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = CancelMode.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (LOAD.equals(action)) {
			// LOADING is recorded before validation so isLoadingOrExpanding is true for the whole
			// request.
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent.getStringExtra(Extra.FILENAME);
			final long max_age_millis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);	
				broadcastError(filename, null);		
				return;
			}
			Playlist pl = loadPlaylist( filename, max_age_millis );
			// Cancellation is checked after the load returns and overrides any status loadPlaylist
			// set; a cancelled expander from an earlier EXPAND in this instance also makes this
			// load report CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );				
				return;				
			}
			// The STATUS extra tells receivers whether the file was STALE, NOT_FOUND or failed
			// with ERROR_LOADING.
			if  (pl == null) {
				Intent err_intent = new Intent();
				err_intent.setAction( PLAYLIST_NOT_LOADED );
				err_intent.addCategory( Intent.CATEGORY_DEFAULT );
				err_intent.putExtra( Extra.STATUS, status.name() );
				err_intent.putExtra( Extra.FILENAME, filename );
				broadcaster.sendBroadcast(err_intent);				
			}
			else {
				if (pl != null) {
					Intent intent2 = new Intent();
					intent2.setAction( PLAYLIST_LOADED );
					intent2.addCategory( Intent.CATEGORY_DEFAULT );
					// The current playlist is replaced before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(pl);			
					intent2.putExtra( Extra.FILENAME, filename );
					intent2.putExtra( Extra.PLAYLIST_ID, pl.id );
					broadcaster.sendBroadcast(intent2);	
				}
			}
		}

		else if (EXPAND.equals(action)) {
			setStatus( PlaylistStatus.EXPANDING );
			Playlist unexpanded = getCurrentPlaylist();
			
			String playlistId = null;
			if (unexpanded != null) playlistId = unexpanded.id; 
			Playlist expanded = null;
			int results_res_id = 0;
			int titles_res_id = 0;
			int descriptions_res_id = 0;
			int int_stream_id_res_id = 0;
			String filename = null;
			boolean save_after_expanding = false;

			// Missing ids default to 0; Resources.getStringArray throws
			// Resources.NotFoundException for an id that does not exist.
			results_res_id = intent.getIntExtra( Extra.FILES_RES_ID, 0 );
			titles_res_id = intent.getIntExtra( Extra.TITLES_RES_ID, 0 );
			descriptions_res_id = intent.getIntExtra( Extra.DESCRIPTIONS_RES_ID, 0 );
			int_stream_id_res_id = intent.getIntExtra( Extra.TRACK_TYPES_RES_ID, 0 );
			filename = intent.getStringExtra( Extra.FILENAME );
			// Only an empty filename disables saving here; a null filename with
			// SAVE_AFTER_EXPANDING true still reaches savePlaylist, which rejects it with
			// ERROR_SAVING.
			save_after_expanding = (!"".equals(filename)) && (intent.getBooleanExtra( Extra.SAVE_AFTER_EXPANDING, false ));

			if (unexpanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);		
				broadcastError( null, null );		
				return;
			}

			// Checked before building so a CANCEL received earlier skips the resource work.
			if (cancelled) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, unexpanded.id );
				return;
			} else if (unexpanded != null) {
				Resources res = getResources();
				if (res != null) {

					// The builder keeps the current playlist's id, title and metadata and gets its
					// tracks from the four parallel arrays.
					expander = new PlaylistBuilder( unexpanded.id, unexpanded.title );
					if (expander != null) {
						String[] results = res.getStringArray(results_res_id);
						String[] titles = res.getStringArray(titles_res_id);
						String[] descriptions = res.getStringArray(descriptions_res_id);
						String[] int_stream_ids = res.getStringArray(int_stream_id_res_id);

						expander.description = unexpanded.description;
						expander.author = unexpanded.author;
						expander.imageUrl =  unexpanded.imageUrl;
						expander.link =  unexpanded.link;

						expanded = expander.addTracks( results, titles, descriptions, int_stream_ids ).build();
					}
				}
			}
			// A cancel that arrives during addTracks or build is only noticed here, after build
			// returns.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;				
			}
						
			if (expanded != null) {
				setStatus( PlaylistStatus.EXPANDED );
				// AudioService receives the unexpanded playlist, before currentPlaylist is
				// replaced below.
				AudioService.onPlaylistExpanded(unexpanded);

				if (expanded != null) {
					Intent intent2 = new Intent();
					intent2.setAction( PLAYLIST_EXPANDED );
					intent2.addCategory( Intent.CATEGORY_DEFAULT );
					setCurrentPlaylist(expanded);			

					intent2.putExtra( Extra.PLAYLIST_ID, expanded.id );
					broadcaster.sendBroadcast(intent2);				
				}
			
				// The save runs after PLAYLIST_EXPANDED is sent, so receivers get a separate
				// PLAYLIST_SAVED or ERROR afterwards.
				if (save_after_expanding) {
					savePlaylist( expanded, filename);					
				}
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
			}		
		} else if (SAVE.equals(action)) {
			setStatus( PlaylistStatus.SAVING );
			// savePlaylist sets SAVING again only after its checks pass; a null current playlist
			// ends as ERROR_SAVING.
			savePlaylist( getCurrentPlaylist(), intent.getStringExtra(Extra.FILENAME) );
		} else if (CANCEL.equals(action)) {
		} 
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// Runs on the main thread as each request arrives, so a CANCEL takes effect while the
		// worker is still busy; the intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = CancelMode.CANCELLED;
				}
				if (expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which cancels whatever loader or
				// expander is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}



}
