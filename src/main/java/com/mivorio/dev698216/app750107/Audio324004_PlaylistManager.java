/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file, EXPAND
 * rebuilds the current playlist with tracks taken from string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts whose actions share the prefix
 * from getActionPrefix, carrying the file name, playlist id or status name as extras. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static
 * isLoading-style helpers can read progress without a service instance. The loaded or expanded
 * playlist lives in a static field shared by every instance. A CANCEL intent is caught in
 * onStartCommand and sets flags that the worker checks after each load or build.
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

public class Audio324004_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it on success, SAVE
     * writes it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirror of the value persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; no line in this class sets it back to false.
     */
    private volatile boolean cancelled;

    public Audio324004_PlaylistManager() {
        super("Audio324004_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
     * without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                context, Audio324004_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns the built playlist only when the loader finishes without cancel or error and the
     * file is young enough; every other outcome returns null and, except a cancel, leaves a status
     * that says why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist resultPlaylist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                boolean cancelled = this.loader.isCancelled();
                boolean error = this.loader.hasFailed();
                // If the loader reports cancel or error without throwing, null is returned. A cancel
                // leaves the status as the caller set it; an error sets ERROR_LOADING.
                if (!cancelled && !error) {
                    long timestamp = this.loader.lastModified;
                    long age = now - timestamp;
                    // Example: maxAgeMillis 86,400,000 and lastModified one hour before now gives
                    // age 3,600,000, so the playlist is built; a timestamp later than now gives a
                    // negative age and falls to STALE, as does any age beyond the limit.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        resultPlaylist = this.loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(resultPlaylist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return resultPlaylist;
    }

    /**
     * Reads the status written by setStatus from the same preferences file, so any ContextWrapper
     * can call it; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev698216.app750107.Audio324004.PlaylistManager.";
    }

    /**
     * Writes the playlist through a loader wrapping it; a null playlist or a null or empty file
     * name skips the write, leaves success false and ends in ERROR_SAVING plus an error broadcast
     * with that file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;

        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);

                // Assigning the field lets a CANCEL reach this loader; onDestroy leaves it alone
                // while the status is SAVING.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader == null)
                    return;

                try {
                    this.loader.save(this, fileName);
                    success = true;
                    // Status is set before the broadcast so receivers that call readStatus already
                    // see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcaster.sendBroadcast(intent);
                }
                catch (IOException e) {
                    // The exception leaves success false, so the check below reports the failure.
                    e.printStackTrace();
                }
            }
        }

        if (success == false) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends broadcast.ERROR with the current status name, so callers set the failure status first;
     * a null file name or id is simply left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Updates the field and persists the name under STATUS; commit writes synchronously on the
     * calling thread, so a readStatus that follows sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698216.app750107.Audio324004.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count, so this is also true during an EXPAND.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Android calls onCreate before onStartCommand and onHandleIntent, so every handler below
        // can rely on broadcaster being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished loader cancelled unless the status is SAVING, so a save in progress is
     * not flagged; an unfinished expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (this.expander != null &&
                (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread for each queued intent in turn; an action matching none of LOAD,
     * EXPAND or SAVE, such as a CANCEL passed on by onStartCommand, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();

        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String fileName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86,400,000 ms, one day; createLoadIntent sends 0
            // instead.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // Do work here and set status accordingly.
            final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the result: even if loadPlaylist already built a playlist and
            // set FRESH, the status becomes CANCELLED_LOADING and no PLAYLIST_LOADED is sent. A
            // loader cancel without error reaches here with the status still LOADING.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // If there is a playlist, then send a broadcast.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that look
                    // it up by the sent id find it.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // Otherwise no playlist was loaded; broadcast a
            // PLAYLIST_NOT_LOADED with the current status.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
        }

        if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Read once so the whole expansion works on one playlist even if setCurrentPlaylist
            // replaces the static field meanwhile.
            final Playlist currentPlaylist = Audio324004_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts below, which report the id the expansion started from.
            final String originalId = currentPlaylist.id;

            // Each id defaults to 0 when its extra is missing; all four arrays are passed together
            // to addTracks.
            final int filesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
            // A null file name passes this test, since "".equals(null) is false; with the flag
            // set, savePlaylist then rejects the null name and reports ERROR_SAVING after the
            // EXPANDED broadcast.
            final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            Playlist playlist = null;

            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else {
                if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building so a CANCEL arriving mid-expansion
                        // can reach it through onStartCommand.
                        this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.title = currentPlaylist.title;
                            this.expander.imageUrl = currentPlaylist.imageUrl;
                            this.expander.description = currentPlaylist.description;
                            this.expander.author = currentPlaylist.author;
                            Playlist.PlaylistBuilder builder = this.expander.addTracks(files, titles, descriptions, trackTypes);
                            Playlist expandedPlaylist = builder.build();
                            playlist = expandedPlaylist;
                        }
                    }
                }
            }

            // A cancel during the build discards the result even when build returned a playlist.
            if (this.expander != null && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(currentPlaylist);

                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the static one before the broadcast and
                    // before the optional save, which writes this same object.
                    Audio324004_PlaylistManager.currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding)
                    savePlaylist(playlist, fileName);
            }
            else {
                // Reached when resources are null or the build yields no playlist.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalId);
            }
            return;
        }

        if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // SAVE writes whatever static playlist is current; if none is set, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME"));
            return;
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier intent rather than waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Once stopped, onDestroy checks the loader and expander again and cancels any
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it because
        // it matches no handled action.
        return super.onStartCommand(intent, flags, startId);
    }
}
