/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and lets other components follow the results through local broadcasts and a persisted status.
 * Each step records its status through setStatus, which writes it to SharedPreferences so that the
 * static getStatus helpers can read it from outside, even after the service stops. The static
 * currentPlaylist links the actions. A successful LOAD or EXPAND sets it, and EXPAND and SAVE read
 * it, so they need an earlier load or a call to setCurrentPlaylist. CANCEL is caught on the main
 * thread in onStartCommand, which sets volatile flags that the worker checks.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread.
 */
public class Audio564584_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.";
    /**
     * Preferences file that holds only the STATUS key. getStatus and setStatus both open it by
     * this name, so renaming it makes getStatus return UNKNOWN for statuses written before the
     * rename.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager";
    private static final String STATUS_SP_KEY = "STATUS";

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered with it in
     * this process get them; each one carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev698216.app750107.Audio564584.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * The extra keys do not start with PREFIX, so senders must use these constants rather than
     * build keys from getPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile because the worker thread replaces these per request while onStartCommand, on the
     * main thread, reads them to cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL and never cleared here, so for the rest of this instance every later
     * LOAD reports CANCELLED_LOADING and every later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written. broadcastError copies it into EXTRA_STATUS, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    // Shared by all instances of the service.
    private static Playlist currentPlaylist;


    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Audio564584_PlaylistManager.ACTION_LOAD, null, context, Audio564584_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Audio564584_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio564584_PlaylistManager");
    }


    /**
     * Load a playlist, unless it is older than the given maximum age.
     * @param pathOrUri the file to load the playlist from
     * @param maxAgeMs the maximum age of the playlist; 0 or less means any age
     */
    private Playlist loadPlaylist(String pathOrUri, long maxAgeMs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when the request started, not
                // from when reading finished.
                long currentTimeMs = System.currentTimeMillis();
                playlistLoader.load(this, pathOrUri);
                // If the loader was cancelled or failed without an exception, null is returned. A
                // cancel leaves the status as the caller left it; a failure sets ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // For example, a file modified 1000 ms before currentTimeMs with maxAgeMs 500
                    // gives ageMs 1000 and status STALE; with maxAgeMs 0 it is accepted. A
                    // negative age (lastModified in the future) is accepted only when maxAgeMs is
                    // 0 or less.
                    long ageMs = currentTimeMs - playlistLoader.lastModified;
                    if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
                        // Built only for a file that passes the age test; every other path returns
                        // null and leaves the reason in status.
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Pass the loaded playlist to AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null for stale, not-found, failed or cancelled loads; onHandleIntent reads the status
        // and the cancel flags to tell these apart.
        return playlist;
    }

    /**
     * Get the status of the most recent action of the service, as stored in SharedPreferences.
     * @param contextWrapper E.g. this, getActivity()
     * @return The status stored in SharedPreferences.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when the key was never written. valueOf throws IllegalArgumentException
        // for a stored name that is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_SP_KEY)) {
                String statusStr = sp.getString(STATUS_SP_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Read by EXPAND and SAVE; written by a successful LOAD or EXPAND and by outside callers
     * through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // This reports the last persisted status, not whether a worker is running right now.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String pathOrUri) {
        // A null playlist or a null or empty path skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && pathOrUri != null && !"".equals(pathOrUri)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load; onDestroy does not cancel it while
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, pathOrUri);
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, pathOrUri);
                broadcastManager.sendBroadcast(savedIntent);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                // After an IOException, control falls through to ERROR_SAVING below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathOrUri, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcastError that follows reads the new value.
        this.status = status;
        // Store the current status, so it can still be read after the service has stopped
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_SP_KEY, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows, and receivers calling getStatus see it.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is under way and it is still pending or
        // running. The expander is cancelled under the same pending-or-running test, whatever the
        // status.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the specific error status first, as
     * each one here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before validation, so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String pathOrUri = intent.getStringExtra(EXTRA_FILENAME);
                // This default applies only when the extra is missing; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (pathOrUri == null || "".equals(pathOrUri)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(pathOrUri, null);
                } else {
                    Playlist playlist = loadPlaylist(pathOrUri, maxAgeMillisecs);
                    // A cancel can come from the CANCEL flag, from the loader's cancel mode, or
                    // from an expander left by an earlier EXPAND. In each case the result is
                    // CANCELLED_LOADING, even when loadPlaylist returned a playlist.
                    if (!cancelled &&
                            (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        // A stale, missing or failed file lands here, and the receiver learns why
                        // from EXTRA_STATUS (STALE, NOT_FOUND or ERROR_LOADING).
                        if (playlist == null) {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, pathOrUri);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        } else {
                            // Only broadcast the PLAYLIST_LOADED intent if the playlist was loaded.
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before sending, so receivers that call getCurrentPlaylist
                                // on PLAYLIST_LOADED get the new playlist.
                                setCurrentPlaylist(playlist);
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, pathOrUri);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(pathOrUri, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on whatever LOAD or setCurrentPlaylist left here; with nothing
                // stored it fails at once with ERROR_EXPANDING.
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so that the error broadcasts below can name the playlist.
                String playlistId = unexpandedPlaylist.id;
                // All four resource ids must be supplied. A missing extra gives 0, which
                // getStringArray rejects with Resources.NotFoundException, and nothing here
                // catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String pathOrUri = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename leaves it on if the extra
                // asks for it, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(pathOrUri) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before this intent ran stops the step before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The id and title go in through the constructor; the other metadata
                        // fields are copied below.
                        playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] fileArray;
                            String[] titleArray;
                            String[] descriptionArray;
                            String[] trackTypeArray;
                            fileArray = resources.getStringArray(filesResId);
                            titleArray = resources.getStringArray(titlesResId);
                            descriptionArray = resources.getStringArray(descriptionsResId);
                            trackTypeArray = resources.getStringArray(trackTypesResId);
                            playlistExpander.description = unexpandedPlaylist.description;
                            playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
                            playlistExpander.author = unexpandedPlaylist.author;
                            playlistExpander.link = unexpandedPlaylist.link;
                            playlist = playlistExpander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                        }
                    }
                }
                // A cancel that came in while the playlist was being built is checked before
                // success, so a built playlist is then thrown away.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is set before the broadcast, so receivers see it through getStatus.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Pass the playlist to AudioService.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    // Only broadcast the PLAYLIST_EXPANDED intent if the playlist was expanded.
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast, so a later SAVE
                        // writes the expanded playlist.
                        setCurrentPlaylist(playlist);
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Runs after the PLAYLIST_EXPANDED broadcast in the same request, so status
                    // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, pathOrUri);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; with no current playlist, this request ends with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String pathOrUri = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist (playlist, pathOrUri);
            } else if (ACTION_CANCEL.equals(action)) {
                // Action handled directly in onStartCommand() because IntentService queues intents.
            }
        }
    }

    /**
     * This gets priority over onHandleIntent (on main thread, before any enqueued intents processed).
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can set the flags while
        // the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops service after all start requests are handled
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on and queued; the CANCEL branch in
        // onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
