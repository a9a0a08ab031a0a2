/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, while a CANCEL intent is caught in onStartCommand on the main thread so it can flag the
 * job already running. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static getStatus, isLoading, isSaving and isExpanding helpers can report
 * progress from any context. Results go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, or ERROR with the status name. A loaded
 * or expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE then work on, so
 * a LOAD has to succeed first.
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

public class Audio323999_PlaylistManager
  extends IntentService
{
  /**
   * Static so it outlives a single service instance between intents and can be read or replaced
   * through getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND overwrite it on success.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing shown resets it, so it stays set for the rest of this service instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy reach the loader and builder that the worker
   * thread is using.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder saver;
  /**
   * Mirrors the last value persisted by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
   * broadcast read it to report why a step ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio323999_PlaylistManager()
  {
    super("Audio323999_PlaylistManager");
  }
  
  /**
   * A max age of 0 switches off the staleness check in loadPlaylist, so a file loaded from this
   * intent is accepted whatever its date; an intent without the extra gets 86400000 ms, which is
   * 24 hours, in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.LOAD", null, context, Audio323999_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the built playlist, or null when the load was cancelled, failed, found no file or
   * found a stale one; each null case except cancellation leaves a matching status.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus loadError;
      try
      {
        long startMillis = System.currentTimeMillis();
        loader.load(this, fileName);
        // A cancelled open returns null and leaves the status as the caller set it; a failed one
        // sets ERROR_LOADING.
        if ((!loader.isCancelled()) && (!loader.hasFailed()))
        {
          // Example: a start of 1,000,000 ms and lastModified of 900,000 give an age of 100,000,
          // accepted under an 86,400,000 limit; lastModified 1,100,000 gives -100,000, which is
          // rejected.
          long age = startMillis - loader.lastModified;
          // a positive max age rejects files older than it or dated in the future
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before the caller broadcasts PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is a subclass of IOException, so it is caught here first and
        // reported as NOT_FOUND rather than as a generic loading error.
        loadError = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        loadError = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(loadError);
    }
    return playlist;
  }
  
  /**
   * Reads the status that setStatus persisted, so any component with a context can check progress
   * without binding to the service; a missing key yields UNKNOWN, and valueOf throws
   * IllegalArgumentException for a stored string that is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Every action and broadcast name this class uses starts with this string, so receivers can
   * build matching filters from it.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or a null or empty file name is reported as ERROR_SAVING with an error
   * broadcast; otherwise the playlist is wrapped in a PlaylistLoader, which does the writing, and
   * success is announced with PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    // SAVING also stops onDestroy from cancelling the loader field while this write runs.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try
    {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }
  
  /**
   * commit writes synchronously, so the new value is stored before any following broadcast reaches
   * a receiver that calls getStatus.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * The STATUS extra carries the status set just before the call, telling receivers which step
   * failed; the file name and playlist id are added only when known.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as both loading and saving, so an expand in progress makes isLoading and
   * isSaving true as well.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Set here, before any intent is handled, because every result path sends through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left alone because savePlaylist reuses the loader field for writing;
    // otherwise a loader still running or pending is marked cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isRunning()) || (loader.isPending()))) {
      loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((saver != null) && ((saver.isRunning()) || (saver.isPending()))) {
      saver.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.LOAD".equals(action))
    {
      // Set before the file name is checked so isLoading reports true for the whole request,
      // including the load itself.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
      long maxAge = intent.getLongExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAge);
      // The cancel check comes after the load and overrides whatever status loadPlaylist set, so a
      // load cancelled part way ends as CANCELLED_LOADING and currentPlaylist is left unchanged.
      if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((saver != null) && (saver.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if (playlist != null)
      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        currentPlaylist = playlist;
        broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      // Reached only without cancellation, so the STATUS extra holds STALE or ERROR_LOADING from
      // loadPlaylist, or NOT_FOUND from its catch.
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.STATUS", status.name());
      broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME", fileName);
      broadcastManager.sendBroadcast(broadcastIntent);
      return;
    }
    if ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.EXPAND".equals(action))
    {
      // EXPAND builds a new playlist from the current one plus tracks read from four string-array
      // resources named by the intent extras.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      boolean saveAfterExpanding = false;
      int filesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, so a save can still be requested; savePlaylist then
      // rejects it with ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expandedPlaylist;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // Kept in the saver field so onStartCommand and onDestroy can cancel it while tracks are
          // being added.
          saver = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
          if (saver != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder expander = saver;
            // Header fields are copied from the current playlist, so the expanded one keeps its
            // id, title, author, description, image and link.
            expander.author = playlist.author;
            expander.description = playlist.description;
            expander.imageUrl = playlist.imageUrl;
            expander.link = playlist.link;
            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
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
      // A cancel seen by the builder takes priority over any playlist it returned.
      if ((saver != null) && (saver.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The expanded playlist replaces currentPlaylist before the broadcast is sent, so a
        // receiver calling getCurrentPlaylist sees it.
        currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
        // A save follows only a successful expand, and its outcome is reported by savePlaylist's
        // own broadcasts.
        if (saveAfterExpanding)
        {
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
      // savePlaylist sets SAVING again on valid input; a null currentPlaylist ends as
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev698216.app750107.PlaylistManager.extra.FILENAME"));
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because onStartCommand runs on the main thread at once, while
    // onHandleIntent would only see it after the current job; the worker polls the flags set here.
    if ((intent != null) && ("com.mivorio.dev698216.app750107.Audio323999.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
      }
      if (saver != null) {
        saver.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by super, but onHandleIntent matches no branch for it and
    // returns.
    return super.onStartCommand(intent, flags, startId);
  }
}
