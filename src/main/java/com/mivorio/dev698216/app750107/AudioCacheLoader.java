package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its app-private file, registers it with AudioCacheService under the
 * file's name and broadcasts the outcome.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String BROADCAST_CANCELLED = "com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.ERROR";
	private static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_LOADED = "com.mivorio.dev698216.app750107.AudioCacheLoader.broadcast.LOADED";
	private static final String EXTRA_FILENAME = "com.mivorio.dev698216.app750107.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev698216.app750107.extra.MERGE_AND_DELETE";
	
	// Set by onDestroy while a file may still be read on the worker thread
	private volatile boolean cancelled;
	
	public AudioCacheLoader ()
	{
		super (AudioCacheLoader.class.getSimpleName ());
	}
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		NetworkState.init (this);
	}
	
	@Override
	public void onDestroy ()
	{
		cancelled = true;
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
	{
		String filename = intent.getStringExtra (EXTRA_FILENAME);
		boolean merge = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);
		try
		{
			AudioCacheMap map = AudioCacheMap.readFrom (getFileStreamPath (filename));
			if (cancelled)
			{
				broadcast (BROADCAST_CANCELLED, filename, merge);
				return;
			}
			// The map is registered before LOADED, because the service looks it up by name
			AudioCacheService.putCacheMap (filename, map);
			broadcast (BROADCAST_LOADED, filename, merge);
		}
		catch (FileNotFoundException ex)
		{
			broadcast (BROADCAST_FILE_NOT_FOUND, filename, merge);
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
			broadcast (BROADCAST_ERROR, filename, merge);
		}
	}
	
	private void broadcast (String action, String filename, boolean merge)
	{
		Intent intent = new Intent ();
		intent.setAction (action);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (EXTRA_FILENAME, filename);
		intent.putExtra (EXTRA_MERGE_AND_DELETE, merge);
		LocalBroadcastManager.getInstance (this).sendBroadcast (intent);
	}
}
