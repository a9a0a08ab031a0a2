/*
 * Keeps a per-file map of cached audio downloads and coordinates helper services through local
 * broadcasts: download() starts FileDownloader, loadFile() and requestLoad() start
 * AudioCacheLoader, startSaver() starts AudioCacheSaver, and downloads recorded for another cache
 * file are handed to AudioCacheUpdater. Four inner receivers take the helpers' replies, update the
 * current AudioCacheMap and re-broadcast the results as AudioCache actions for the rest of the
 * app. Maps are shared through a static registry keyed by filename, and startSaver and switchTo
 * put a map there before starting a helper whose intent carries only the filename. A counter of
 * active downloads keeps the service in the foreground; the paths that end a counted download
 * decrement it, and reaching zero saves if anything changed and removes the notification. Status
 * changes stamp lastChangeMillis, and a finished save records when it began, which is how unsaved
 * changes are found.
 */
package com.mivorio.dev698216.app750107;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheWorker {
    
    /**
     * Set in onCreate; every AudioCache broadcast goes out through it and all four receivers are
     * registered on it, so it must exist before any receiver or broadcast method runs.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the foreground notification and progress updates share one
     * builder and values set by earlier calls carry into later builds unless overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads the receivers still expect to end. It is null rather than empty when
     * nothing is pending, so isPending tests for null first and addPendingDownload recreates it.
     */
    private Set<String> pendingDownloads;
    
    /**
     * Name of the cache file the in-memory cacheMap belongs to; it stays empty until a file is
     * selected, and downloader broadcasts are matched against it through their
     * AUDIO_CACHE_FILENAME extra.
     */
    private String currentFile = "";
    /**
     * Static, so it is shared by every instance of the service and outlives onDestroy; created on
     * the first putCacheMap call.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Number of counted downloads in flight. It keeps the service in the foreground while above
     * zero and is clamped back to zero when a decrement would push it below.
     */
    private int activeCount;
    
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress; saver replies for any other name are ignored, and
     * startSaver refuses a second save of the same name until this is cleared.
     */
    private String savingFile;
    /**
     * Together with lastChangeMillis and saveStartMillis this decides hasUnsavedChanges; all three
     * start at zero, so nothing counts as unsaved until a status change or merge stamps
     * lastChangeMillis.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;
    private long saveStartMillis;
    
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename whose load was started by loadFile; it blocks a repeat load of the same name and is
     * how LOADED, CANCELLED and error replies are matched to this service's own request.
     */
    private String loadingFile;
    /**
     * When non-empty after a save ends, the saver receiver loads this file and clears it; loadFile
     * and a matching LOADED also clear it.
     */
    private String pendingFile = "";
    
    /**
     * Optional extra listener that statusListener notifies after broadcasting each status change,
     * when one is set.
     */
    private StatusChangeListener statusCallback;
    
    /**
     * Turns FileDownloader broadcasts into cache map updates, AudioCache broadcasts, progress
     * notifications and decrements of activeCount. Each action is tested with its own if, and a
     * broadcast is acted on only when it belongs to the current cache file or to a key the current
     * map holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.AUDIO_CACHE_FILENAME");
            // A download counts as current when the downloader echoes back the cache file name
            // that download() put in the request and it equals currentFile; a null name never
            // matches.
            boolean currentDownload = audioFilename != null && audioFilename.equals(currentFile);
            // Handle messages broadcast from the file downloader
            if ("com.mivorio.dev698216.app750107.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // File download started
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
                // Status and pending set are touched only for a non-empty key that belongs here,
                // so a start reported for another cache file's download leaves this map alone.
                if (fromUri != null && fromUri.length() > 0 && (currentDownload || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Marks the key so the later DOWNLOADED, CANCELLED or ERROR broadcast is
                    // recognised and decrements the counter.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.mivorio.dev698216.app750107.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File download successful
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
                // A missing key returns at once, which also skips the forwarding to the updater
                // further down.
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // Updates the current map when the download is current or the key is present; a
                // download for another file can satisfy both this test and the forwarding test
                // below.
                if (currentDownload || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay pending intent is carried through the downloader request and
                    // fired here once the file exists; a cancelled pending intent is ignored.
                    if (intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Evaluated before the key is removed from the pending set, because after the
                    // removal isPending would be false and the counter would not be decremented.
                    boolean pending = currentDownload || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // Only downloads counted here decrement activeCount; when it reaches zero the
                    // map is saved if changed and the foreground notification is removed.
                    if (pending) {
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download that was requested for a cache file other than currentFile is handed
                // to the updater with that file's name, key and path, so it can be recorded in the
                // map stored under that name.
                if (!currentDownload) {
                    // Downloaded for another cache file: let the updater record it there
                    String toPath = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.TO_PATH");
                    if (!fromUri.isEmpty() && audioFilename != null && !audioFilename.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent audioIntent = new Intent("com.mivorio.dev698216.app750107.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader broadcast first, so the
                            // autoplay flag and intent travel along, then sets the file name, key
                            // and path the updater reads.
                            audioIntent.putExtras(intent.getExtras());
                        }
                        audioIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUDIO_CACHE_FILENAME", audioFilename);
                        audioIntent.putExtra("com.mivorio.dev698216.app750107.extra.KEY", fromUri);
                        audioIntent.putExtra("com.mivorio.dev698216.app750107.extra.PATH", toPath);
                        // Started as a foreground service, as the updater may be started while
                        // this app is in the background.
                        ContextCompat.startForegroundService(AudioCacheService.this, audioIntent);
                    }
                }
            }
            if ("com.mivorio.dev698216.app750107.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Download progress update
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentDownload || cacheMap.hasItem(fromUri))) {
                    long bytesDownloaded = intent.getLongExtra("com.mivorio.dev698216.app750107.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev698216.app750107.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.TO_PATH");
                    // Shows only the last path segment in the notification: for the path
                    // /data/cache/a.mp3 the slash is at index 11 and the text becomes a.mp3; with
                    // no slash the last backslash is tried, and with neither the whole path is
                    // shown.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }
                    // Uses the same notification id as startForeground in download(), so progress
                    // replaces the content of the foreground notification; the byte counts are
                    // passed to setProgress as int.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)bytesDownloaded, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev698216.app750107.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File download cancelled
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
                // A cancellation is handled when it belongs to the current file, to a key in the
                // map, or to a key still pending, since any of these may need cleanup.
                if (fromUri != null && fromUri.length() > 0 && (currentDownload || cacheMap.hasItem(fromUri) || isPending(fromUri))) {
                    // The status is written only when the key belongs to the current map, so a
                    // pending key from another file does not add an entry here.
                    if (currentDownload || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    // The counter is decremented only for downloads this service was waiting for,
                    // keeping it matched with the increments in download().
                    if (currentDownload || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev698216.app750107.FileDownloader.broadcast.ERROR".equals(action)) {
                // File download error
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentDownload || cacheMap.hasItem(fromUri) || isPending(fromUri))) {
                    if (currentDownload || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    }
                    // A non-empty message from the downloader is passed on as the FILE extra of an
                    // AudioCache ERROR broadcast; otherwise broadcastError sends the same action
                    // with an empty FILE extra.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev698216.app750107.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // As with cancellation, only pending or current downloads release their count.
                    if (currentDownload || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheSaver replies. Each is accepted only when its filename matches savingFile,
     * which then clears so another save of that file can start, and a file waiting in pendingFile
     * is loaded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handle messages broadcast from the cache saver
            if ("com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // File saved successfully
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Records the moment the save began, not when it ended, so a change made while
                    // saving still counts as unsaved: a save starting at 1000 ms with a change at
                    // 1500 ms leaves lastChangeMillis 1500 above lastSaveMillis 1000.
                    lastSaveMillis = saveStartMillis;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving cancelled
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveMillis unchanged, so the changes stay
                    // unsaved and the next saveIfChanged retries.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Saving error
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save also leaves lastSaveMillis unchanged and reports a generic
                    // AudioCache ERROR.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
        
    }
    
    /**
     * Handles AudioCacheLoader replies. Loads started by requestLoad carry MERGE_AND_DELETE and
     * are merged into the current map; loads started by loadFile are matched through currentFile
     * or loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handle messages broadcast from the cache loader
            if ("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Loading completed
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The merge flag is only set by requestLoad, whose loads never set
                    // loadingFile, so merge replies are handled apart from the loadingFile checks.
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean deleted = false;
                        // A merge load of the current file itself is skipped, and so is one whose
                        // map is absent from the registry; in both cases nothing is deleted or
                        // broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    // Listeners are attached before merging and before the map
                                    // becomes current, so later status changes and deletes reach
                                    // this service.
                                    map.deleteListener = deleteListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        // Entries of the current map are merged into the loaded
                                        // map, which then replaces it as the current map.
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    // Registered under currentFile rather than under the loaded
                                    // name, because the loaded file's content now lives in the
                                    // current file's map.
                                    AudioCacheService.putCacheMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the old file is deleted in the background and
                                // the result is not used.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagging the name makes requestLoad skip it from now on, and the
                                // loaded name is dropped from the registry since its content was
                                // merged away.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.putCacheMap(filename, null);
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping a change makes the merged map count as unsaved, so it is
                            // written to the current file by the next saveIfChanged.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // switchTo runs while loadingFile still holds this name, so if the
                        // registry has no map for it, the loadFile inside switchTo sees the same
                        // name and does not start a second load.
                        switchTo(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            if ("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading cancelled
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                // Only this service's own outstanding load is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // File not found
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                // For a merge load a missing file is flagged so requestLoad stops asking for it;
                // for a normal load a missing file is reported as an error.
                boolean merge = intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            if ("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loading error
                String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are ignored, so the file is not flagged and requestLoad
                // may try it again.
                if (!merge && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
        
    }
    
    /**
     * Handles AudioCacheUpdater replies for downloads recorded in a cache file other than the
     * current one; they end a pending download the same way the downloader receiver does, and
     * their actions are tested as one if-else chain.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.PATH");
                    // Fires the autoplay intent that was copied into the updater request from the
                    // original downloader broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A pending key releases its count before or after the broadcast the same as
                    // in the downloader receiver; a key not pending is still reported as
                    // downloaded, without touching the counter.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.KEY");
                // Cancellations and errors from the updater only matter for keys still pending,
                // and then only release the count.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeCount--;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
        
    }
    
    /**
     * Given to each map that becomes current; turns the map's delete results into a DELETED
     * broadcast or an ERROR broadcast with the message built from the unable_to_delete_file string
     * and the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    
    /**
     * Declared after deleteListener because field initializers run in textual order, so the
     * listener is already set here; statusListener, declared below, is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    
    /**
     * Each status change marks the map as changed, is broadcast as STATUS_CHANGE and is then
     * passed to statusCallback if one is set.
     */
    private StatusChangeListener statusListener = new StatusChangeListener() {
        @Override
        public void setStatus(String key, CacheItem.CacheState status) {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (statusCallback != null) {
                statusCallback.setStatus(key, status);
            }
        }
    };
    
    /**
     * Publishes a map under a filename in the shared registry, or removes the entry when map is
     * null; a null or empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    
    /**
     * Saves the current map to currentFile only when a change is newer than the last save;
     * startSaver also skips an empty currentFile or a save of that file already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }
    
    /**
     * Static so it can run with any context; the flag is written under the key notfound_ followed
     * by the file name, the same key requestLoad reads, and apply writes it in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Starts a save unless the name is empty, the map is null or a save of this same file is in
     * progress.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver's intent carries only the filename, so the map is put in the registry
            // under that name first.
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev698216.app750107.extra.FILENAME", filename);
            savingFile = filename;
            // Taken before the saver starts; the SAVED reply copies it into lastSaveMillis.
            saveStartMillis = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }
    
    /**
     * Makes filename the current file. A map already in the registry is adopted, with the old map
     * merged into it when merge is set and the two differ; otherwise a fresh map is registered and
     * a load from disk is started.
     */
    private void switchTo(String filename, boolean merge) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
        if (newMap == null) {
            // The fresh map is registered before loadFile so the name already has a map in the
            // registry while the load runs.
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // currentFile changes only after cacheMap is replaced, so both always refer to the same
        // file once switchTo returns.
        currentFile = filename;
    }

    /**
     * True when the latest change is newer than the start time of the last successful save; for
     * example a change at 2000 ms after a save that began at 1000 ms is unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; the channel is low importance, hidden on the
        // lock screen, and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            // Must equal the channel id used in getNotificationBuilder, or the notification has no
            // channel on API 26 and later.
            String id = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(id, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder with a fresh map of its own, then
        // attaches statusListener, which the field initializer could not.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        // Each receiver is created and registered only once per instance; onDestroy unregisters
        // and nulls them.
        if (downloaderReceiver == null) {
            // Listen for downloader broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev698216.app750107.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev698216.app750107.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev698216.app750107.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev698216.app750107.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Listen for cache saver broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load can be in progress for a freshly registered receiver, so the
                // tracking names start empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Listen for cache loader broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Listen for cache updater broadcasts
            IntentFilter filter = new IntentFilter("com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    
    /**
     * Receivers are unregistered before the final save, so the saver's reply is not handled by
     * this instance; savingFile is cleared first so that save is not refused.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map if it changed; startSaver puts the map in the registry,
        // where it outlives this service.
        saveIfChanged();
        if (cacheMap != null) {
            // Listeners are detached because the map stays reachable through the registry and must
            // not call back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * Dispatches start commands by action; START and SET_ITEM only get the service running, the
     * others save, load, download or delete.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev698216.app750107.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev698216.app750107.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
            // A save or load without a filename falls back to the current file; if both are empty
            // the called method ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set the save runs only when hasUnsavedChanges is true;
            // otherwise it runs at once.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev698216.app750107.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev698216.app750107.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD")) {
            // The FROM_URI extra is the cache key; overwrite, autoplay and the autoplay intent are
            // passed through to download().
            String key = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.mivorio.dev698216.app750107.AudioCache.action.DELETE")) {
            // Deletion uses the FROM_URI extra as the cache key.
            String key = intent.getStringExtra("com.mivorio.dev698216.app750107.extra.FROM_URI");
            deleteCachedFile(key);
        }
        // The system is not asked to recreate the service after it is killed.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Error broadcast with an empty FILE extra, used when no file name or message is available.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Error broadcast carrying both the key or filename and a readable message.
     */
    void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    void broadcastDownloading(String fromAddress, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", fromAddress);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    void broadcastDownloaded(String fromAddress, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", fromAddress);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    void broadcastDeleted(String fromAddress, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", fromAddress);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status travels as its enum constant name under STATUS and the key under FILE.
     */
    void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev698216.app750107.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev698216.app750107.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Created once with the audio_cache channel, the system download icon, no timestamp and
     * alerting only once, so frequent progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Changes the current cache file. An empty name does nothing and the current name returns at
     * once.
     */
    @Override
    public void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else {
                    // With a current file, its map is registered and saved before switching, and
                    // the new file's map is adopted without merging.
                    if (currentFile != null && currentFile.length() > 0) {
                        AudioCacheService.putCacheMap(currentFile, cacheMap);
                        saveCache(currentFile);
                    } else {
                        // With no current file yet, entries gathered so far are merged into the
                        // selected file's map.
                        switchTo(filename, true);
                        return;
                    }
                }
            }
            // Reached after saving the old file, or when cacheMap is null; no merge is done.
            switchTo(filename, false);
        }
    }
    
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }
    
    /**
     * Asks the loader to read another cache file and merge it into the current one; files flagged
     * as not found and the current file itself are skipped, and loadingFile is not set.
     */
    public void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev698216.app750107.extra.FILENAME", filename);
                // This flag routes the loader's reply to the merge-and-delete path of the loader
                // receiver.
                intent.putExtra("com.mivorio.dev698216.app750107.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    
    /**
     * Starts a plain load unless the name is empty or the same load is already running.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev698216.app750107.extra.FILENAME", filename);
            // Set before starting the loader so the reply can be matched and a repeat request is
            // refused.
            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }
    
    @Override
    public boolean queueDownload(String key) {
        return download(key, false, false, null);
    }
    
    /**
     * Returns true when the key is already pending, already on disk or queued for download, and
     * false when it cannot start. Every call that is not already pending enters the foreground and
     * counts once, and the count is released here unless the download is handed to the downloader.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A pending key returns before counting, so a repeated request does not add a second
        // count.
        if (isPending(key)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted and moved to the foreground before any check, so each early exit below must call
        // releaseDownload.
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null) {
            if (key != null && key.length() > 0) {
                // Unless overwrite is set, a cached key whose file still exists is marked READY
                // and reported as ALREADY_IN_CACHE without downloading.
                if (!overwrite && cacheMap.isCached(key)) {
                    String filePath = cacheMap.getCachedPath(key);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev698216.app750107.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", key);
                        intent.putExtra("com.mivorio.dev698216.app750107.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(intent);
                        releaseDownload();
                        return true;
                    }
                }
                // A download needs a connection; without one, or with no map or key, the count is
                // released and false is returned.
                if (NetworkState.isConnected()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    File folder = new File(cacheMap.getDirectory());
                    folder.mkdirs();
                    // A new path is made and stored first, so the request below reads it back
                    // through getCachedPath.
                    String filePath = cacheMap.createPath(key);
                    cacheMap.setPath(key, filePath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.TO_PATH", cacheMap.getCachedPath(key));
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the request and returns in every
                    // downloader broadcast, which is how the receiver tells current downloads from
                    // others.
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    // OVERWRITE sent to the downloader is false whatever the caller passed; the
                    // caller's flag only decides whether an existing cached file is reused above.
                    intent.putExtra("com.mivorio.dev698216.app750107.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html");
                    // Asks the downloader to refuse text/html responses as well as sending an
                    // audio Accept header.
                    intent.putStringArrayListExtra("com.mivorio.dev698216.app750107.extra.UNACCEPTABLE_MIME_TYPES", list);
                    startService(intent);
                    // Marked pending only after the downloader is started, so the end broadcasts
                    // release this count.
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        releaseDownload();
        return false;
    }
    
    /**
     * Asks the downloader to cancel only keys that are QUEUED or DOWNLOADING; counters and status
     * are updated when the CANCELLED broadcast comes back.
     */
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev698216.app750107.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev698216.app750107.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev698216.app750107.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev698216.app750107.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancelIntent);
            }
        }
    }
    
    /**
     * Deletion is asynchronous, and status and broadcasts follow in the callback. If the recorded
     * file is already gone, the entry is reset at once without a broadcast. It needs no network,
     * only mounted storage, and returns true whenever the key was cached, even with an empty path.
     */
    public boolean deleteCachedFile(final String filename) {
        if (cacheMap != null && filename != null && filename.length() > 0) {
            if (NetworkState.isStorageReady() && cacheMap.isCached(filename)) {
                final String path = cacheMap.getCachedPath(filename);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // The callback reads the cacheMap field when it runs, so it updates
                        // whichever map is current at that time.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                        return true;
                    } else {
                        // The file is already gone, so the entry is reset at once and no delete
                        // task is started.
                        cacheMap.setDownloaded(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void setStatus(String filename, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, state);
        }
    }
    
    /**
     * Safe to call with a null key or while no download is pending; both give false.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    
    /**
     * Ends one counted download: at zero the map is saved if changed and the foreground
     * notification is removed; extra calls keep the count at zero.
     */
    private void releaseDownload() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    
    /**
     * The set is recreated here because the receivers drop it once it becomes empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    
    @Override
    public void updateProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.updateProgress(key, percent);
        }
    }
    
    @Override
    public void setDownloaded(String key, boolean completed) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, completed);
        }
    }
    
    /**
     * The CacheWorker queries below answer from the current map and fall back to false, an empty
     * item or an empty path once onDestroy has set cacheMap to null.
     */
    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }
    
    @Override
    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }
    
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    
    @Override
    public String getCachedPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getCachedPath(key);
        }
        return "";
    }
    
}
