/*
 * Runs queued download requests in a background IntentService and reports each stage through local
 * broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the target file,
 * holds a Wi-Fi lock and hands the transfer to UrlDownloader with a ProgressCallback. When the
 * transfer returns, onHandleIntent broadcasts DOWNLOADED or CANCELLED, while I/O failures go out
 * as ERROR. Cancels take a separate path: onStartCommand handles ACTION_CANCEL as soon as it
 * arrives and sets the shared volatile cancelled flag and the current callback's flag. The
 * callback returns that flag from each progress report.
 */
package com.mivorio.dev698216.app750107;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
	{
	// Actions that can be fired to control the service
	public static final	String	ACTION_CANCEL							= "com.mivorio.dev698216.app750107.FileDownloader.action.CANCEL";
	
	// Actions this service broadcasts when its state changes
	public static final	String	BROADCAST_CANCELLED						= "com.mivorio.dev698216.app750107.FileDownloader.broadcast.CANCELLED";
	public static final	String	BROADCAST_DOWNLOADED					= "com.mivorio.dev698216.app750107.FileDownloader.broadcast.DOWNLOADED";
	public static final	String	BROADCAST_DOWNLOADING					= "com.mivorio.dev698216.app750107.FileDownloader.broadcast.DOWNLOADING";
	public static final	String	BROADCAST_ERROR							= "com.mivorio.dev698216.app750107.FileDownloader.broadcast.ERROR";
	public static final	String	BROADCAST_PROGRESS						= "com.mivorio.dev698216.app750107.FileDownloader.broadcast.PROGRESS";
	
	// Extras used in intents sent to and broadcast by the service
	public static final	String	EXTRA_ACCEPT_HEADER						= "com.mivorio.dev698216.app750107.extra.ACCEPT_HEADER";
	public static final	String	EXTRA_ERROR_MESSAGE						= "com.mivorio.dev698216.app750107.extra.ERROR_MESSAGE";
	public static final	String	EXTRA_FROM_URI							= "com.mivorio.dev698216.app750107.extra.FROM_URI";
	public static final	String	EXTRA_OVERWRITE							= "com.mivorio.dev698216.app750107.extra.OVERWRITE";
	public static final	String	EXTRA_PROGRESS_BYTES					= "com.mivorio.dev698216.app750107.extra.PROGRESS_BYTES";
	public static final	String	EXTRA_TIMESTAMP							= "com.mivorio.dev698216.app750107.extra.TIMESTAMP";
	public static final	String	EXTRA_TOTAL_BYTES						= "com.mivorio.dev698216.app750107.extra.TOTAL_BYTES";
	public static final	String	EXTRA_TO_PATH							= "com.mivorio.dev698216.app750107.extra.TO_PATH";
	public static final	String	EXTRA_UNACCEPTABLE_MIME_TYPES			= "com.mivorio.dev698216.app750107.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Set by matching cancels and by onDestroy, and reset at the start of each request; volatile
	 * because onStartCommand writes it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private	volatile	boolean	cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Callback of the latest download, replaced for each request and kept afterwards, so cancels
	 * and onDestroy can flag the running transfer.
	 */
	volatile ProgressCallback	progressListener;
	/**
	 * URI and timestamp of the current request, which onStartCommand compares against to decide
	 * whether a cancel applies.
	 */
	private	volatile	String	sourceUri;
	private	volatile	long	timestamp;
	
	public FileDownloader ()
	{
		super (FileDownloader.class.getSimpleName ());
	}

	// Download an file from a URL
	private File downloadFile (final String uriString, final String filePath, final String acceptHeader,
		final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent)
	{
		// Returns null with no broadcast when either value is missing; onHandleIntent checks both
		// before calling.
		if (uriString == null || filePath == null) return null;

		File file = new File (filePath);

		// If supplied path is actually a directory, then get a filename from
		// the supplied URI
		if (file.isDirectory ())
		{
			// With no content disposition or MIME type the name comes from the URI path, e.g. a
			// URI ending in /files/report.pdf gives report.pdf.
			String filename = URLUtil.guessFileName (uriString, null, null);
			if (filename == null) throw new IllegalArgumentException (getString (R.string.unable_to_determine_filename));
			file = new File (file, filename);
		}

		// Without overwrite an existing file is returned as if downloaded, and no DOWNLOADING
		// broadcast is sent.
		if (!overwrite)
		{
			if (file.exists ())
			{
				return file;
			}
		}
		
		WifiManager wm = (WifiManager) getApplicationContext ().getSystemService (Context.WIFI_SERVICE);
		// Keeps Wi-Fi awake during the transfer; the finally block releases it on every outcome,
		// including errors.
		WifiManager.WifiLock wl = wm.createWifiLock (WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		try
		{
			if (wl != null)
			{
				// Not reference counted, so a single release undoes the acquire.
				wl.setReferenceCounted(false);
				try
				{
					wl.acquire();
				}
				catch (UnsupportedOperationException uoex)
				{
					// An acquire failure is only logged; the download still goes ahead without the
					// lock.
					uoex.printStackTrace();
				}
			}
			
			try
			{
				// Report that the download is starting
				final String act = BROADCAST_DOWNLOADING;
				final String path = file.getAbsolutePath ();
				Intent bindIntent = new Intent ();
				bindIntent.setAction (act);
				bindIntent.addCategory (Intent.CATEGORY_DEFAULT);

				if (intent != null)
				{
					// Request extras are copied first so the FROM_URI and TO_PATH put below
					// override any same-named values.
					bindIntent.putExtras (intent.getExtras ());
				}

				bindIntent.putExtra (EXTRA_FROM_URI, uriString);
				bindIntent.putExtra (EXTRA_TO_PATH, path);
				broadcastManager.sendBroadcast (bindIntent);
				
				// The callback gets its own copy of the request intent for its PROGRESS
				// broadcasts.
				progressListener = new ProgressCallback (uriString, new Intent (intent));
				// Carries over a cancel that arrived before this callback existed, so its first
				// progress report already returns true.
				if (cancelled) progressListener.cancelled = true;
				UrlDownloader.download (uriString, file, acceptHeader, unacceptableMimeTypes, progressListener);
			}
			catch (IOException ex)
			{
				ex.printStackTrace ();
				// The failure is broadcast as ERROR with the exception message, and the null
				// return means onHandleIntent sends no DOWNLOADED.
				broadcastError (uriString, ex.getMessage (), intent);
				return null;
			}
		}
		finally
		{
			if (wl != null && wl.isHeld())
			{
				wl.release();
			}
		}

		return file;
	}

	/**
	 * Called from onStartCommand when a cancel matches and from onHandleIntent when the flag is
	 * set after the download returns, so one cancel can lead to two CANCELLED broadcasts.
	 */
	private void broadcastCancelled (final String uriString, final Intent intent)
	{
		// Report cancellation
		Intent bindIntent = new Intent ();
		bindIntent.setAction (BROADCAST_CANCELLED);
		bindIntent.addCategory (Intent.CATEGORY_DEFAULT);

		if (intent != null && intent.getExtras () != null)
		{
			bindIntent.putExtras (intent.getExtras ());
		}

		bindIntent.putExtra (EXTRA_FROM_URI, uriString);
		broadcastManager.sendBroadcast (bindIntent);
	}

	private void broadcastError (final String uriString, final String errorMessage, final Intent intent)
	{
		// Report error
		Intent bindIntent = new Intent ();
		bindIntent.setAction (BROADCAST_ERROR);
		bindIntent.addCategory (Intent.CATEGORY_DEFAULT);

		if (intent != null)
		{
			bindIntent.putExtras (intent.getExtras ());
		}

		bindIntent.putExtra (EXTRA_FROM_URI, uriString);
		bindIntent.putExtra (EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast (bindIntent);
	}

	@Override
	public void onCreate ()
	{
		super.onCreate ();
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy ()
	{
		// Flags both the service and the running callback so an unfinished download sees the
		// cancel at its next progress report.
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy ();
	}

	// Handle a request to download a file
	@Override
	protected void onHandleIntent (final Intent intent)
	{
		// Cancel intents are handled in onStartCommand and only pass through the queue here.
		if (ACTION_CANCEL.equals (intent.getAction ())) return;
		// Reset per request so a cancel aimed at an earlier request does not abort this one.
		cancelled = false;
		// Retrieve download parameters from the intent
		sourceUri = intent.getStringExtra (EXTRA_FROM_URI);
		// Zero when absent, which makes onStartCommand skip its timestamp comparison.
		timestamp = intent.getLongExtra (EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra (EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra (EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra (EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is missing.
		final boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, true);

		if (sourceUri == null || toPath == null)
		{
			String errorMsg = getString (R.string.error_invalid_parameters);
			broadcastError (sourceUri, errorMsg, intent);
			return;
		}

		// Attempt to download the file
		File file = downloadFile (sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the result, so a cancelled download is reported as CANCELLED even when a
		// file was returned.
		if (cancelled)
		{
			broadcastCancelled (sourceUri, intent);
		}
		else if (file != null)
		{
			// Report completion
			final String fromUri = sourceUri;
			final String act = BROADCAST_DOWNLOADED;
			final String path = file.getAbsolutePath ();
			final Intent itemIntent = intent;
			Intent bindIntent = new Intent ();
			bindIntent.setAction (act);
			bindIntent.addCategory (Intent.CATEGORY_DEFAULT);

			if (itemIntent != null)
			{
				bindIntent.putExtras (itemIntent.getExtras ());
			}

			bindIntent.putExtra (EXTRA_FROM_URI, fromUri);
			bindIntent.putExtra (EXTRA_TO_PATH, path);
			broadcastManager.sendBroadcast (bindIntent);
		}
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction ();
			if (action != null)
			{
				if (action.equals (ACTION_CANCEL))
				{
					// Retrieve parameters from the intent
					String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
					long stamp = intent.getLongExtra (EXTRA_TIMESTAMP, 0);
					boolean cancel = true;
					// A cancel stamped earlier than the running request is ignored, e.g. stamp 100
					// against timestamp 200 keeps the download; if either stamp is zero the cancel
					// stands.
					if (stamp != 0 && timestamp != 0 && stamp < timestamp) cancel = false; 
					
					if (fromUri != null)
					{
						// An empty URI cancels nothing; a non-empty one cancels only when it
						// equals the current URI exactly.
						if (fromUri.length () > 0)
						{
							if (fromUri.equals (sourceUri) && cancel)
							{
								cancelled = true;
								if (progressListener != null) progressListener.cancelled = true;
								broadcastCancelled (sourceUri, intent);
							}
						}
					}
					else
					{
						// A cancel without a URI stops whatever is running and skips the timestamp
						// comparison.
						cancelled = true;
						if (progressListener != null) progressListener.cancelled = true;
						broadcastCancelled (sourceUri, intent);
					}
				}
			}
		}

		// The cancel intent is still queued as usual; onHandleIntent discards it when it comes up.
		return super.onStartCommand (intent, flags, startId);
	}
	
	/**
	 * Per-download listener that turns progress reports into PROGRESS broadcasts and hands the
	 * cancel flag back to UrlDownloader.
	 */
	private final class ProgressCallback implements UrlDownloader.ProgressListener
	{
		volatile boolean cancelled;
		private long totalBytes;
		private String fromUri;
		private Intent baseIntent;
		
		ProgressCallback (String fromUri, Intent baseIntent)
		{
			this.fromUri = fromUri;
			this.baseIntent = baseIntent;
		}
		
		@Override
		public final int getUpdateInterval ()
		{
			// Reports about every 5% of the total but no more often than every 2 MB: 100 MB gives
			// 5 MB, while 10 MB gives 512 KB, raised to 2 MB, as does an unknown total of 0.
			int interval = (int) (totalBytes * 0.05);
			if (interval < 2097152) //2MB
				interval = 2097152;
			return interval;
		}
		
		@Override
		public final boolean onProgress (long progressBytes)
		{
			if (!cancelled)
			{
				FileDownloader fd = FileDownloader.this;
				String fu = fromUri;
				String action = BROADCAST_PROGRESS;
				Intent bindIntent = new Intent ();
				bindIntent.setAction (action);
				bindIntent.addCategory (Intent.CATEGORY_DEFAULT);
	
				if (baseIntent != null) bindIntent.putExtras (baseIntent.getExtras ());
	
				bindIntent.putExtra (EXTRA_FROM_URI, fu);
				bindIntent.putExtra (EXTRA_PROGRESS_BYTES, progressBytes);
				bindIntent.putExtra (EXTRA_TOTAL_BYTES, totalBytes);
	
				fd.broadcastManager.sendBroadcast (bindIntent);
			}
			
			// Returns true once cancelled, and from then on no PROGRESS broadcast is sent.
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes (long totalBytes)
		{
			// Feeds the update interval and the TOTAL_BYTES extra; stays 0 until UrlDownloader
			// sets it.
			this.totalBytes = totalBytes;
		}
	}
}
