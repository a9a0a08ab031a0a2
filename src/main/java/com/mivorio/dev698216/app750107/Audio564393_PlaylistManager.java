/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records its progress with setStatus,
 * which sets the volatile status field and also persists it in private SharedPreferences, so
 * static helpers such as isLoading can read it from any component. A loaded or expanded playlist
 * is kept in the static sharedPlaylist: EXPAND uses it as its base and SAVE writes it out. Cancel
 * requests are acted on in onStartCommand on the main thread, which flags the running loader or
 * builder and stops the service. onDestroy also cancels pending work, except a save in progress.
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

public class Audio564393_PlaylistManager extends IntentService {

    /**
     * Only builds the explicit LOAD intent; nothing is started here.
     */
    static Intent createLoadIntent(Context packageContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio564393_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // zero disables the age check; when the extra is missing the limit is one day
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader ends still
     * active or failed. A failed loader gives ERROR_LOADING; otherwise no status is set here, so it
     * stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The loader is kept in a field rather than a local so that onStartCommand and onDestroy
        // can flag it as cancelled from the main thread while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus bad = null;
            try {
                long start = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // a positive maximum age marks older (or future-dated) files as stale
                    long age = start - playlistLoader.lastModified;
                    // Age is measured from when loading began. For example, a start of 1,000,000
                    // and a lastModified of 900,000 give an age of 100,000 ms, which is fresh
                    // under the one-day default of 86,400,000.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Building and notifying AudioService happen only for fresh files; the
                        // caller then publishes the result as sharedPlaylist.
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    bad = PlaylistStatus.ERROR_LOADING;
                }
            } catch(FileNotFoundException x) {
                bad = PlaylistStatus.NOT_FOUND;
            } catch(IOException x) {
                x.printStackTrace();
                bad = PlaylistStatus.ERROR_LOADING;
            }

            if (bad != null) {
                setStatus(bad);
            }
        }
        return playlist;
    }

    private static final String ACTION_LOAD = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.LOAD";

    /**
     * Exposes PACKAGE_PREFIX, which is the start shared by every ACTION_ constant declared here.
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    private static final String ACTION_EXPAND = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.EXPAND";

    /**
     * LOAD and EXPAND also assign the backing field directly, bypassing these accessors.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist and replaces playlistLoader, so
     * cancel and onDestroy see the saving loader. A null playlist or a null or empty filename
     * skips the save and goes straight to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist outputPlaylist, String filename) {
        boolean error = true;
        if (outputPlaylist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is swapped in. onDestroy skips the loader while the
            // status is SAVING, so this write is not cancelled there.
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader tmpLoader = new Playlist.PlaylistLoader(outputPlaylist);
            if (tmpLoader != null) {
                playlistLoader = tmpLoader;
            } else {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent successIntent = new Intent();
                successIntent.setAction(ACTION_PLAYLIST_SAVED);
                successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                successIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(successIntent);
                // error is cleared only after the broadcast, so an IOException from save leads to
                // ERROR_SAVING.
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends ACTION_ERROR carrying the name of the current status field, so setStatus must run
     * first for the broadcast to report the right failure. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * These helpers read the status persisted by setStatus, so they need no service instance.
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string is converted back with
     * valueOf, which throws IllegalArgumentException if it does not name a PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Updates the in-memory status used by broadcasts and persists it with commit, which writes
     * synchronously, so getStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private static final String PACKAGE_PREFIX = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.";
    /**
     * Name of the SharedPreferences file; STATUS_KEY below is the key that holds the persisted
     * status.
     */
    private static final String PREFS_NAME = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager";
    private static final String ACTION_ERROR = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_CANCEL = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.CANCEL";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_SAVE = "com.mivorio.dev698216.app750107.Audio564393.PlaylistManager.action.SAVE";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the playlist shared across requests and with other classes: LOAD and EXPAND publish
     * results here, EXPAND reads its base from it and SAVE writes it out.
     */
    private static Playlist sharedPlaylist;

    public Audio564393_PlaylistManager() {
        // The class's simple name becomes the name of the IntentService worker thread.
        super(Audio564393_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent call, and every broadcast sent
        // by this class goes through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the saving loader, so it is not cancelled; otherwise a
        // load that is pending or running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before validation so that isLoading reports true at once; a
                // missing or empty filename then moves straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long defaultMaxAge = 86400000L;
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist json = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand, whether on the flag, the loader or a leftover
                    // expander, turns the result into CANCELLED_LOADING even if a playlist was
                    // built.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (json != null) {
                            if (json != null) {
                                Intent okIntent = new Intent();
                                okIntent.setAction(ACTION_PLAYLIST_LOADED);
                                okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getSharedPlaylist get the new one.
                                Audio564393_PlaylistManager.sharedPlaylist = json;
                                okIntent.putExtra(EXTRA_FILENAME, filename);
                                okIntent.putExtra(EXTRA_PLAYLIST_ID, json.id);
                                localBroadcastManager.sendBroadcast(okIntent);
                            }
                        } else {
                            // A null result without a cancel sends PLAYLIST_NOT_LOADED with the
                            // status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent notOkIntent = new Intent();
                            notOkIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            notOkIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notOkIntent.putExtra(EXTRA_STATUS, status.name());
                            notOkIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(notOkIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the shared playlist's header fields plus
                // tracks from four string-array resources. With no shared playlist it fails at
                // once with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist baseTemplate = getSharedPlaylist();
                Playlist expanded = null;
                String outputId = null;
                if (baseTemplate != null) {
                    outputId = baseTemplate.id;
                    // resource ids of the string arrays used to build the expanded playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the boolean extra and a filename that is not empty. A missing
                    // filename still passes this test, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building is reported here and marks the status,
                    // which the check after building uses to skip a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseTemplate.id);
                    } else if (baseTemplate != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(baseTemplate.id, baseTemplate.title);
                            if (playlistExpander != null) {
                                // Each id extra must name a string-array resource; the four arrays
                                // are passed to addTracks in resource order.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titlesInResOrder = resources.getStringArray(titlesResId);
                                String[] descriptionsInResOrder = resources.getStringArray(descriptionsResId);
                                String[] trackTypesInResOrder = resources.getStringArray(trackTypesResId);
                                // copy the base playlist's data into the builder
                                playlistExpander.author = baseTemplate.author;
                                playlistExpander.title = baseTemplate.title;
                                playlistExpander.description = baseTemplate.description;
                                playlistExpander.imageUrl = baseTemplate.imageUrl;
                                expanded = playlistExpander.addTracks(files, titlesInResOrder, descriptionsInResOrder, trackTypesInResOrder).build();
                            }
                        }
                    }
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // the cancel before building has already been reported
                    } else if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseTemplate.id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(baseTemplate);
                        if (expanded != null) {
                            Intent okIntent = new Intent();
                            okIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            okIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Publishes the expanded playlist before PLAYLIST_EXPANDED is sent and
                            // before any save, so the saved playlist and the shared one are the
                            // same object.
                            Audio564393_PlaylistManager.sharedPlaylist = expanded;
                            okIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            localBroadcastManager.sendBroadcast(okIntent);
                        }
                        // The save runs on this worker thread right after the expansion, moving
                        // the status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        // No playlist was built and there was no cancel, for example because
                        // Resources was null, so this is an expansion error that carries the base
                        // id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, outputId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever sharedPlaylist holds at this moment; savePlaylist sets
                // SAVING again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getSharedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread before the intent is queued, so it reaches a
        // request already running on the worker thread. The flag is never reset, so later requests
        // on this instance are also treated as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stop the service
            stopSelf();
        }
        // The cancel intent is still passed on and queued, where it reaches the empty
        // ACTION_CANCEL branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
