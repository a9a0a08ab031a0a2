/*
 * Handles only the SET_DOWNLOADED action, one intent at a time on a worker thread, inside a
 * foreground notification that it shares with AudioCacheSaver. Each intent names a cache file, a
 * track key and the downloaded file's path. It takes the map AudioCacheService has registered for
 * that file, otherwise reads the file, otherwise starts an empty map. It then marks the entry
 * downloaded at that path and writes the file back. The outcome is broadcast locally: SAVED with
 * the key, path and autoplay extras, or CANCELLED or ERROR with the key only.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * AudioCacheService's current one, and saves that file. Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev698216.app750107.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.mivorio.dev698216.app750107.AudioCacheUpdater.broadcast.SAVED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev698216.app750107.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev698216.app750107.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev698216.app750107.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_KEY = "com.mivorio.dev698216.app750107.extra.KEY";
	private static final String EXTRA_PATH = "com.mivorio.dev698216.app750107.extra.PATH";
	
	public AudioCacheUpdater ()
	{
		super (AudioCacheUpdater.class.getSimpleName ());
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		NetworkState.init (this);
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// Started with startForegroundService, so it must enter the foreground at once
		startForeground (R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification (this));
		// This uses a different notification id from AudioCacheSaver, so each service manages its
		// own notification.
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy ()
	{
		stopForeground (true);
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		// Any other action is dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals (intent.getAction ())) return;
		String filename = intent.getStringExtra (EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra (EXTRA_KEY);
		String path = intent.getStringExtra (EXTRA_PATH);
		// If any of the three extras is missing or empty, nothing is read or written; the key sent
		// along may be null.
		if (filename == null || filename.length () == 0 || key == null || key.length () == 0 || path == null || path.length () == 0)
		{
			broadcast (BROADCAST_CANCELLED, key);
			return;
		}
		try
		{
			// The registered map if there is one, else the saved file, else a new map
			File file = getFileStreamPath (filename);
			// A registered map is the live one, so changes made here reach its status listener.
			// setPath may also delete the file the entry referenced before.
			AudioCacheMap map = AudioCacheService.getCacheMap (filename);
			if (map == null)
			{
				try
				{
					// A malformed file surfaces as IOException from readFrom and ends in ERROR.
					// Only a missing file falls back to a new map.
					map = AudioCacheMap.readFrom (file);
				}
				catch (FileNotFoundException ex)
				{
					map = new AudioCacheMap (null);
				}
			}
			// setPath stores a path inside the cache folder as a bare name. For example, "<cache
			// folder>/a-1.mp3" is stored as "a-1.mp3". isCached needs both this name and the
			// downloaded flag.
			map.setPath (key, path);
			map.setDownloaded (key, true);
			map.setStatus (key, CacheItem.CacheState.DOWNLOADED);
			map.writeTo (file);
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
			broadcast (BROADCAST_ERROR, key);
			return;
		}
		Intent savedIntent = new Intent ();
		savedIntent.setAction (BROADCAST_SAVED);
		savedIntent.addCategory (Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra (EXTRA_KEY, key);
		savedIntent.putExtra (EXTRA_PATH, path);
		savedIntent.putExtra (EXTRA_AUTOPLAY, intent.getBooleanExtra (EXTRA_AUTOPLAY, false));
		// The pending intent is forwarded only when present; autoplay defaults to false.
		PendingIntent pendingIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);
		if (pendingIntent != null) savedIntent.putExtra (EXTRA_AUTOPLAY_INTENT, pendingIntent);
		LocalBroadcastManager.getInstance (this).sendBroadcast (savedIntent);
	}
	
	private void broadcast (String action, String key)
	{
		Intent intent = new Intent ();
		intent.setAction (action);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_KEY, key);
		// Failure broadcasts carry no path or autoplay extras.
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
