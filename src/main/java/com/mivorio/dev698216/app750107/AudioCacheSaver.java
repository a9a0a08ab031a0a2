/*
 * Handles one queued intent at a time on the IntentService worker thread, and each start first
 * enters the foreground with the shared cache notification. onHandleIntent takes the file name
 * extra, asks AudioCacheService for the map registered under it and writes that map to the
 * app-private file of the same name. It reports SAVED, ERROR, or CANCELLED when no map is
 * registered, and nothing is written in that last case. onDestroy takes the notification down
 * after the queue empties.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered cache map of a file (AudioCacheService.getCacheMap) to that app-private
 * file, as a foreground service, and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.ERROR";
	private static final String BROADCAST_SAVED = "com.mivorio.dev698216.app750107.AudioCacheSaver.broadcast.SAVED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.extra.FILENAME";
	
	public AudioCacheSaver ()
	{
		super (AudioCacheSaver.class.getSimpleName ());
	}
	
	/**
	 * The notification of the cache's foreground work, on the "audio_cache" channel that
	 * AudioCacheService also uses (created here if missing). Shared with AudioCacheUpdater.
	 */
	static Notification buildNotification (Context context)
	{
		// Notification channels exist only from API 26; on older versions the channel id given to
		// the builder is not used.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
			// The channel is created only when missing. Its name and the notification title come
			// from the same string resource.
			if (notificationManager.getNotificationChannel ("audio_cache") == null)
			{
				String channelName = context.getString (R.string.audio_manager_notification_channel);
				NotificationChannel channel = new NotificationChannel ("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
				channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
				channel.setShowBadge (false);
				channel.enableLights (false);
				channel.enableVibration (false);
				notificationManager.createNotificationChannel (channel);
			}
		}
		return new NotificationCompat.Builder (context, "audio_cache")
			.setContentTitle (context.getString (R.string.audio_manager_notification_channel))
			.setSmallIcon (android.R.drawable.stat_sys_download)
			.setOnlyAlertOnce (true)
			.setOngoing (true)
			.setShowWhen (false)
			.build ();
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
		startForeground (R.id.audio_cache_saver_notification, buildNotification (this));
		// The superclass queues the intent for onHandleIntent. Because the notification id is
		// fixed, repeated starts keep a single notification.
		return super.onStartCommand (intent, flags, startId);
	}
	
	@Override
	public void onDestroy ()
	{
		// The true argument also removes the notification, so it does not outlive the save.
		stopForeground (true);
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra (EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap (filename);
		// No registered map means nothing to save; the file on disk is left as it is.
		if (map == null)
		{
			broadcast (BROADCAST_CANCELLED, filename);
			return;
		}
		try
		{
			// writeTo writes a .tmp file and renames it over the target. A failed write therefore
			// never replaces the existing file.
			map.writeTo (getFileStreamPath (filename));
			broadcast (BROADCAST_SAVED, filename);
		}
		catch (IOException ex)
		{
			// This also covers JSON errors, because writeTo rethrows them as IOException.
			ex.printStackTrace ();
			broadcast (BROADCAST_ERROR, filename);
		}
	}
	
	/**
	 * Only the file name is attached, so receivers tell saves apart by the action and the file
	 * name.
	 */
	private void broadcast (String action, String filename)
	{
		Intent intent = new Intent ();
		intent.setAction (action);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
