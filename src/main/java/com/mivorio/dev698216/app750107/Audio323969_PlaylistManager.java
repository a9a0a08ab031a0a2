/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, reports
 * results through local broadcasts, and persists the current status name in private
 * SharedPreferences so other components can poll it with readStatus and the is* helpers.
 * onHandleIntent dispatches on the intent action. Load reads a file through
 * Playlist.PlaylistLoader and stores the result in the static currentPlaylist. Expand builds a new
 * playlist from currentPlaylist plus string-array resources named in the intent, and can go on to
 * save it. Save writes currentPlaylist. Cancel requests are caught in onStartCommand on the main
 * thread, which sets the volatile cancelled flag and signals the active loader or builder that the
 * worker thread later checks.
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

public class Audio323969_PlaylistManager extends IntentService {

    /**
     * ACTION_BASE is the root of every action and broadcast name and is what getActionPrefix
     * returns. EXTRA_BASE lacks the Audio323969 segment, so extra keys do not share that prefix.
     */
    private static final String ACTION_BASE = "com.mivorio.dev698216.app750107.Audio323969.PlaylistManager";

    private static final String EXTRA_BASE = "com.mivorio.dev698216.app750107.PlaylistManager";

    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";

    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";

    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";

    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    private static final String BROADCAST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";

    private static final String BROADCAST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";

    private static final String BROADCAST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a load intent carries no
     * EXTRA_MAX_AGE_MILLIS; createLoadIntent always puts 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = (24 /* 24 hrs */ * 60 /* 60 mins */ * 60 /* 60 secs
     */ * 1000L) /* 1000 ms */;

    /**
     * Holds only the last status name, written by setStatus, so the state can be read from any
     * ContextWrapper without a reference to this service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev698216.app750107.Audio323969.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Written by onStartCommand on the main thread and read in onHandleIntent on the worker
     * thread, hence volatile. It is never reset, so once set it stays set for this service
     * instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on the worker thread for each expansion and cancelled from onStartCommand or
     * onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Replaced for each load or save so that onStartCommand and onDestroy can flag the operation
     * in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Static, so it outlives a single service instance. It is set by a successful load or expand
     * and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio323969_PlaylistManager() {
        super("Audio323969_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio323969_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check
        // requires maxAgeMillis > 0, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, a stale file or an IOException. On cancel the status
     * is left as it was; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is assigned to the field before loading starts, so a cancel arriving mid-load
        // reaches this instance.
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        try {
            if (storage != null) {
                // The clock is read before the load, so the age is measured from when loading
                // began.
                long thisTimestamp = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled()) {
                    return null;
                }
                if (!storage.hasFailed()) {
                    long fileAge = thisTimestamp - storage.lastModified;
                    // Example: a file modified 2 h ago with a 24 h limit gives fileAge 7,200,000,
                    // which is under 86,400,000, so it passes. A lastModified later than the
                    // timestamp gives a negative age and is also treated as STALE.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    // The build runs only after the age check, so a stale file is never turned
                    // into a Playlist.
                    playlist = storage.build(this);

                    setStatus(PlaylistStatus.FRESH);
                    // FRESH is persisted before AudioService is notified, so a status read from
                    // that callback already sees the load as done.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (IOException e) {
            PlaylistStatus loadError;
            // A missing file maps to NOT_FOUND without a stack trace; any other IOException is
            // printed and maps to ERROR_LOADING.
            if (e instanceof FileNotFoundException) {
                loadError = PlaylistStatus.NOT_FOUND;
            } else {
                e.printStackTrace();
                loadError = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(loadError);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // A stored name that matches no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // The trailing dot lets callers recognise this service's actions with a plain startsWith
        // test.
        return ACTION_BASE + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast that carries the filename only when it is non-null.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field while saving. onDestroy leaves it uncancelled as
            // long as the status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent response = new Intent();
                    response.setAction(BROADCAST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(response);

                    // The early return means the error path below runs only for invalid input or
                    // an IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The in-memory field is updated first because broadcastError reads it. commit() writes
     * synchronously, so the persisted value is current when this method returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is whatever setStatus last stored, so callers set the status before
        // calling this.
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(response);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted value, not the instance field, so they work from any
        // component without binding to the service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, the loader is left alone so the write is not flagged as
        // cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING) {
            if ((storage != null) && (storage.isPending() || storage.isRunning())) {
                storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                Playlist loadedPlaylist = null;
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                // The cancellation check comes after loading. Any of the three flags overrides the
                // status loadPlaylist set with CANCELLED_LOADING and reports an error, even if a
                // playlist was built.
                if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander
                    .isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a successful, uncancelled load.
                        currentPlaylist = loadedPlaylist;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING.
                    intent = new Intent();
                    intent.setAction(BROADCAST_NOT_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_STATUS, status.name());
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared currentPlaylist, so a load or
                // setCurrentPlaylist must have run first.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String originalPlaylistId = loadedPlaylist.id;
                Playlist expandedPlaylist = null;
                Resources res = null;
                // All four IDs must name string arrays. getStringArray throws
                // Resources.NotFoundException for an ID that doesn't exist, such as the default 0.
                int sourceFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int mediaTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename lets the flag through, and
                // savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                    false);

                // a cancelled expansion stops here after reporting the cancellation
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    res = this.getResources();
                    if (res != null) {
                        // The builder is stored in the field before tracks are added, so a cancel
                        // from the main thread can reach it during the build.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            final String[] sourceFiles = res.getStringArray(sourceFilesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] mediaTypes = res.getStringArray(mediaTypesId);
                            expander.title = loadedPlaylist.title;
                            expander.description = loadedPlaylist.description;
                            expander.author = loadedPlaylist.author;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expandedPlaylist = expander.addTracks(sourceFiles, titles, descriptions,
                                mediaTypes).build();
                        }
                    }
                }

                // Builder cancellation is checked after the build. originalPlaylistId, captured
                // before expansion, goes into the error broadcast.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is swapped before the broadcast, so receivers that call
                        // getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        response.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }

                    if (savePlaylist) {
                        // Saving runs after the EXPANDED broadcast, so the persisted status then
                        // moves on to SAVING, and then SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is also set here so the status changes before any filename validation in
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation takes effect in onStartCommand; the queued intent needs no further
                // work here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread when the intent arrives, not when the worker
        // dequeues it, so a cancel can stop a load or expansion that is still running.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which signals the loader and builder again. The cancel
            // intent is still passed on to the superclass below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
