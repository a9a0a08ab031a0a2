/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * queued intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading, isExpanding and isSaving helpers can read it from any context. The static
 * lastPlaylist links the actions: a successful LOAD or EXPAND stores its result there, EXPAND
 * rebuilds it with tracks from four string-array resources, and SAVE writes it out through a
 * PlaylistLoader. A CANCEL intent is acted on in onStartCommand, before it is queued, where it
 * flags the service and cancels any current loader or expander.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio323974_PlaylistManager extends IntentService {
    private android.support.v4.content.LocalBroadcastManager broadcastMgr;        // Used to broadcast messages saying load/expand is complete and such
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
     * it, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service in the process and outlives any one
     * of them. LOAD and EXPAND write it, EXPAND and SAVE read it, and setLastPlaylist and
     * getLastPlaylist expose it to other code.
     */
    private static Playlist lastPlaylist;           // Cache of last generated playlist that we can return without reloading or expanding
    // Actions handled by this service.
    private static final String ACTION_LOAD = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.action.CANCEL";
    /**
     * These extras are read from incoming intents; EXTRA_FILENAME is also written into the
     * outgoing broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPAND = "com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME";

    // Extras for the EXPAND action
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCS_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions of the outgoing local broadcasts, each sent with CATEGORY_DEFAULT. ERROR carries
     * EXTRA_STATUS and, when known, the file name or the playlist ID.
     */
    private static final String FILTER_PLAYLIST_LOADED = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String FILTER_PLAYLIST_NOT_LOADED = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String FILTER_PLAYLIST_EXPANDED = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String FILTER_PLAYLIST_SAVED = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String FILTER_ERROR = "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager.broadcast.ERROR";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name. EXTRA_PLAYLIST_ID is public so receivers can read
     * the ID from LOADED and EXPANDED broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS";
    public  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * savePlaylist also stores its saving loader here, which is why onDestroy checks for SAVING
     * before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;      // Used to implement the PlaylistLoader so it can be cancelled
    private volatile Playlist.PlaylistBuilder expander;   // For expanding list
    /**
     * Only onStartCommand sets this, and nothing in this class clears it. If this instance handles
     * a further LOAD or EXPAND after that, it reports a cancelled status.
     */
    private volatile boolean cancelled;                 // Set if CANCEL action received
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. This is computed in int arithmetic, which stays below
     * Integer.MAX_VALUE before widening to long.
     */
    private final static long LOAD_AFTER_MILLISECS_STALE_DEFAULT = 1000 * 60 * 60 * 24;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio323974_PlaylistManager() {
        super("Audio323974_PlaylistManager");
    }

    // Helper function for client to create a load Intent
    static Intent createLoadIntent(Context ctx, String fileName) {
        // Targets this service explicitly by class, with ACTION_LOAD as the action that
        // onHandleIntent dispatches on.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio323974_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 means the loaded playlist is never treated as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads fileName through a new PlaylistLoader and returns the built Playlist only when the
     * load succeeds and the file is fresh enough. Every other path returns null and leaves the
     * reason in status, except a cancel, where no status is set here. A fresh result is also
     * handed to AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it from
        // another thread while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            // Note that if we are called via handleIntent()
            // (i.e. IntentService), loading will happen on a background thread for us
            // deep down in the call stack.

            try {
                // Taken before the load starts, so the file's age is measured against the start of
                // the load.
                long curTime = System.currentTimeMillis();

                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) { // If cancelled, abort now
                    long lastModTime = loader.lastModified;
                    long timeInterval = curTime - lastModTime;
                    // Example: with maxAgeMillisecs 86,400,000 and a file last modified 90,000,000
                    // ms before curTime, the status is STALE and no playlist is built. A negative
                    // interval, where the modification time is after curTime, also counts as
                    // stale. A maxAgeMillisecs of 0 or less skips the check.
                    if ((maxAgeMillisecs > 0) && ((timeInterval < 0) || (timeInterval > maxAgeMillisecs)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent checks for a
                        // cancel. So it is told even of a load that is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    // Reached only on failure without a cancel; a cancelled load sets no status
                    // here, and onHandleIntent records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it. NOT_FOUND lets receivers tell a missing file from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the preference file name with a trailing dot appended.
     */
    public static String getPrefsName() {
        return objectPrefsName() + ".";
    }

    private static String objectPrefsName() {
        return "com.mivorio.dev698216.app750107.Audio323974.PlaylistManager";
    }

    /**
     * Reads the status persisted by setStatus, so any context can query it, not just this service
     * instance. It returns UNKNOWN while nothing is stored. setStatus writes the value with
     * name(), which valueOf reads back.
     */
    static PlaylistStatus readStatus(ContextWrapper cs) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cs.getSharedPreferences(objectPrefsName(), Context.MODE_PRIVATE);
        String statusPrefName = "STATUS";
        if (settings != null && settings.contains(statusPrefName))
            s = PlaylistStatus.valueOf(settings.getString(statusPrefName, PlaylistStatus.UNKNOWN.name()));
        return s;
    }

    /**
     * Updates the in-memory status and persists it with commit(), which writes synchronously.
     * readStatus calls made after this returns see the new value, and any following broadcast is
     * sent after the write.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences settings = getSharedPreferences(objectPrefsName(), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("STATUS", s.name());
                ed.commit();
            }
        }
    }

    // fileName and playlistID are only added to the broadcast when given
    private void broadcastError(String fileName, String playlistID) {
        // Sends the current status field, so callers set the failing status first.
        final Intent intent = new Intent();
        intent.setAction(FILTER_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastMgr.sendBroadcast(intent);
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper cs) {
        return readStatus(cs) == PlaylistStatus.EXPANDING;
    }

    /**
     * isLoading and isSaving both return true during EXPANDING as well.
     */
    static boolean isLoading(ContextWrapper cs) {
        PlaylistStatus s = readStatus(cs);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cs) {
        PlaylistStatus s = readStatus(cs);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent and savePlaylist goes through it.
        broadcastMgr = android.support.v4.content.LocalBroadcastManager.getInstance(this); // Handy for broadcasting Intents!
    }

    @Override
    public void onDestroy() {
        // While SAVING, loader holds the instance doing the save, so it is left running. In any
        // other state, a pending or running loader is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;           // Cancel the loader
            }
        }
        // The expander is cancelled whatever the status.
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread for one intent at a time, in the order they were
     * started. A CANCEL reaches here only after onStartCommand has already acted on it, so that
     * branch does nothing.
     */
    @Override  // IntentService- basically runs on its own thread
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_AFTER_MILLISECS_STALE_DEFAULT);

                Playlist playlist = null;
                // A missing or empty file name fails at once with ERROR_LOADING and an error
                // broadcast carrying that name.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);

                // If we were cancelled, let broadcast receiver know, otherwise
                // send load status..
                if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was built. In that case lastPlaylist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else { // build broadcast message
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(FILTER_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastMgr.sendBroadcast(broadcastIntent);
                    } else
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(FILTER_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a loaded, uncancelled playlist replaces lastPlaylist, which
                            // later EXPAND and SAVE intents use.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastMgr.sendBroadcast(broadcastIntent);
                        }
                }
            } else
                if (ACTION_EXPAND.equals(action)) {
                    Playlist playlist = null;
                    String fileName = null;
                    boolean saveAfterExpand = false;
                    // Persisted before any check, so isLoading, isSaving and isExpanding all
                    // report true until the expand ends.
                    setStatus(PlaylistStatus.EXPANDING);

                    // EXPAND works on whatever LOAD, a previous EXPAND or setLastPlaylist left in
                    // lastPlaylist.
                    playlist = lastPlaylist;
                    if (playlist != null) {
                        final Playlist sourcePlaylist = playlist;
                        final String listID = playlist.id;
                        // Each ID names a string array read below; a missing extra yields 0.
                        final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descsResID = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                        final int typesResID = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                        fileName = intent.getStringExtra(EXTRA_FILENAME);
                        // Saving after the expand needs the boolean extra and a file name other
                        // than the empty string. A null name passes this test and savePlaylist
                        // then rejects it with ERROR_SAVING.
                        saveAfterExpand = (!"".equals(fileName))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);

                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, playlist.id);
                            return;
                        } else {
                            if (playlist != null) {
                                Resources res = getResources();
                                if (res != null) {
                                    // Build the playlist from the string array res
                                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                    if (expander != null) {
                                        final String[] files = res.getStringArray(filesResID);
                                        final String[] titles = res.getStringArray(titlesResID);
                                        final String[] descs = res.getStringArray(descsResID);
                                        final String[] types = res.getStringArray(typesResID);
                                        expander.description = playlist.description;
                                        expander.author = playlist.author;
                                        expander.imageUrl = playlist.imageUrl;
                                        expander.link = playlist.link;
                                        // This will run on background thread
                                        // as part of the IntentService, so
                                        // make sure it is cancellable..
                                        playlist = expander.addTracks(files, titles, descs, types).build();
                                    }   // if expander
                                    else
                                        playlist = null;
                                }   // if resources found
                                else
                                    playlist = null;
                            } else
                                playlist = null;
                        } // !cancelled

                        // A cancel seen after the build wins over a built playlist. Each failure
                        // path returns early, so no save follows it.
                        if ((expander != null) && (expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, listID);
                            return;
                        } else
                            if (playlist == null) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError((String) null, listID);
                                return;
                            } else {  // Good to go..
                                // AudioService receives the source playlist as it was before
                                // expansion, while lastPlaylist and the broadcast carry the
                                // expanded one.
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(sourcePlaylist);
                                if (playlist != null) {
                                    final Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction(FILTER_PLAYLIST_EXPANDED);
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    lastPlaylist = playlist;
                                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastMgr.sendBroadcast(broadcastIntent);
                                }
                            }
                    }
                    else {  // No playlist to expand
                        // With no lastPlaylist there is no ID to report, so the error broadcast
                        // carries neither a name nor an ID.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, (String) null);
                        return;
                    }

                    // Reached only after a successful expand, since every failure path above
                    // returns. savePlaylist moves status on from EXPANDED to SAVING, then to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpand)
                        savePlaylist(playlist, fileName);
                } else
                    if (ACTION_SAVE.equals(action)) {
                        // SAVE always writes lastPlaylist; the intent supplies only the file name.
                        setStatus(PlaylistStatus.SAVING);
                        // Save the last playlist to the given file and broadcast
                        // a message when the operation is complete
                        savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else
                        if (ACTION_CANCEL.equals(action)) {
                            // No-op
                        }
        }
    }

    /**
     * Writes playlist to fileName through a PlaylistLoader built from it. Success sends a SAVED
     * broadcast with the file name, and any failure sends an error broadcast with that name. A
     * null playlist, or a null or empty name, fails before anything is written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // The new PlaylistLoader replaces the loader field, so onDestroy sees it while status
            // is SAVING.
            setStatus(PlaylistStatus.SAVING);
            // PlaylistLoader knows how to save, so instantiate one of these
            // using the Playlist copy ctor
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                // Save playlist to phone storage- note that if we are called via handleIntent()
                // (i.e. IntentService), we will be on our own worker thread and don't have
                // to worry about background thread here...
                try {
                    // Runs on the worker thread when called from onHandleIntent, so the blocking
                    // write does not touch the main thread.
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast feedback with the name of the saved file
                    final Intent intent = new Intent();
                    intent.setAction(FILTER_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastMgr.sendBroadcast(intent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            // Reached only when save throws an IOException, since success returns early.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the service's main thread before super queues the intent. A CANCEL therefore
        // takes effect while an earlier LOAD or EXPAND is still running on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            // Cancel the current loader and expander
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null)
                expander.cancel();

            // stopSelf() without a start ID stops the service even while other intents are still
            // queued; onDestroy then repeats the cancels.
            stopSelf();   // Stop the service
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
