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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Status is
 * stored in shared preferences, so the static getters work even while the service is not running.
 */
public class Audio323999_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives service instances. It is replaced only by a successful load or expand,
   * or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder saver;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio323999_PlaylistManager()
  {
    super("Audio323999_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.LOAD", null, paramContext, Audio323999_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // gets 86400000 ms (24 h) instead.
    localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localSerializer = loader;
    Playlist localPlaylist = null;
    if (localSerializer != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before open, so a slow open does not add to the file's age.
        long l = System.currentTimeMillis();
        loader.load(this, paramString);
        // A cancelled open returns null and leaves the status as the caller set it; a failed one
        // sets ERROR_LOADING.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          long age = l - loader.lastModified;
          // a positive max age rejects files older than it or dated in the future
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller checks for cancellation or sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN if no status was ever stored. A stored name that matches no PlaylistStatus
   * constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The preferences name and the STATUS key must match the ones setStatus writes.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null or empty file name ends as ERROR_SAVING, and the ERROR broadcast may carry no file
    // name.
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The writer is kept in the loader field, so CANCEL and onDestroy reach a running save through
    // it as well.
    loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", paramString);
      broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }
  
  /**
   * The field is set first, then commit writes synchronously, so getStatus sees the new value as
   * soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * The ERROR broadcast carries the current status so receivers can tell which step failed. File
   * name and playlist id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The serializer is not cancelled while SAVING, so a write in progress can finish.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((saver != null) && ((saver.isRunning()) || (saver.isPending()))) {
      saver.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
      // Without the extra the default max age is 24 h (86400000 ms).
      long maxAge = paramIntent.getLongExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after the load, so a playlist read during a CANCEL is thrown away
      // and currentPlaylist keeps its old value.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((saver != null) && (saver.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = localPlaylist;
        localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
        localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
        return;
      }
      Intent localIntent = new Intent();
      localIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      // The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
      localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", status.name());
      localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(localIntent);
      return;
    }
    if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first.
      Playlist localPlaylist = currentPlaylist;
      if (localPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = localPlaylist.id;
      boolean saveAfterExpanding = false;
      // All four ids must name string-array resources. A missing extra gives 0, which
      // getStringArray rejects with Resources.NotFoundException.
      int filesResId = paramIntent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = paramIntent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
      // A null file name passes this check, and savePlaylist then reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      // A CANCEL handled before this point skips building the expanded playlist.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist.id);
        return;
      }
      else if (localPlaylist != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          saver = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
          if (saver != null)
          {
            String[] files = localResources.getStringArray(filesResId);
            String[] titles = localResources.getStringArray(titlesResId);
            String[] descriptions = localResources.getStringArray(descriptionsResId);
            String[] trackTypes = localResources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder localExpander = saver;
            localExpander.author = localPlaylist.author;
            localExpander.description = localPlaylist.description;
            localExpander.imageUrl = localPlaylist.imageUrl;
            localExpander.link = localPlaylist.link;
            expandedPlaylist = localExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // A cancel during building overrides any built result.
      if ((saver != null) && (saver.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is replaced before the save, so a later SAVE writes the expanded
        // playlist.
        currentPlaylist = expandedPlaylist;
        localIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(localIntent);
        if (saveAfterExpanding)
        {
          // The save runs on the same worker thread after the EXPANDED broadcast and moves the
          // status to SAVING.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist results in ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME"));
    }
  }
  
  /**
   * Runs on the main thread before the intent is queued, so CANCEL reaches the job already
   * running. super still queues the CANCEL intent, and onHandleIntent ignores its action.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // Stays set for the rest of this service instance.
      cancelled = true;
      if (loader != null) {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (saver != null) {
        saver.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
