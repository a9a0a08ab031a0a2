/*
 * Drives AudioCacheService directly with DOWNLOAD intents instead of through a screen, on the
 * device CacheJobsTest builds. It checks that a download which cannot start posts no notification,
 * that cancelling the running download lets the one requested after it finish, and that an HTTP
 * error or non-audio content ends in an ERROR broadcast, an ERROR cache state and an empty cache
 * directory.
 */
package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download cache's failure paths, shared by every screen: a download that cannot give an audio file
 * ends in an error that names its cause and leaves nothing in the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest
{
	/**
	 * An explicit intent to the service, carrying the source URI in the FROM_URI extra.
	 */
	private static void download (Host host, String uri)
	{
		Intent download = new Intent ("com.mivorio.dev698216.app750107.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class);
		download.putExtra ("com.mivorio.dev698216.app750107.extra.FROM_URI", uri);
		host.app.startService (download);
	}

	/**
	 * Null while no notification is posted under the download notification id.
	 */
	private static Object notification (Host host)
	{
		return shadowOf ((NotificationManager) host.app.getSystemService (Context.NOTIFICATION_SERVICE)).getNotification (R.id.audio_download_notification);
	}

	@Test
	public void aDownloadThatCannotStartLeavesNoNotification () throws Exception
	{
		Host host = CacheJobsTest.device ();
		// Offline before the request, so the service cannot start the download.
		shadowOf ((ConnectivityManager) host.app.getSystemService (Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo (null);
		download (host, CacheJobsTest.URI);
		host.run (300);
		assertNull (notification (host));
	}

	@Test
	public void cancellingADownloadKeepsTheOneQueuedBehindIt () throws Exception
	{
		Host host = CacheJobsTest.device ();
		AudioCacheService cache = (AudioCacheService) host.service (AudioCacheService.class.getName ());
		String tone = Host.SERVER + "/files/tone.wav";
		host.server.setFileMillis (1000);
		download (host, CacheJobsTest.URI);
		download (host, tone);
		host.step (20);
		File part = new File (cache.getCachedPath (CacheJobsTest.URI) + ".part");
		assertTrue (host.until (part::exists));
		// Cancelled straight on the service, by the URI it was started with.
		cache.cancelDownload (CacheJobsTest.URI);
		boolean cached = host.until (() -> cache.isCached (tone));
		// Reset before the assertion, so the delay is cleared even when the wait failed.
		host.server.setFileMillis (0);
		assertTrue (cached);
		host.run (300);
		// The notification must also be gone once no download is left.
		assertNull (notification (host));
	}

	@Test
	public void failedDownloadsReportTheirCauseAndLeaveNoFile () throws Exception
	{
		Host host = CacheJobsTest.device ();
		List<String> errors = new ArrayList<> ();
		IntentFilter filter = new IntentFilter ("com.mivorio.dev698216.app750107.AudioCache.broadcast.ERROR");
		// An intent's categories must all appear in the filter, so this lets a broadcast carrying
		// CATEGORY_DEFAULT match.
		filter.addCategory (Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance (host.app).registerReceiver (new BroadcastReceiver ()
		{
			@Override
			public void onReceive (Context context, Intent intent)
			{
				// The FILE extra carries the error text that each case searches for its cause.
				errors.add (intent.getStringExtra ("com.mivorio.dev698216.app750107.extra.FILE"));
			}
		}, filter);
		AudioCacheService cache = (AudioCacheService) host.service (AudioCacheService.class.getName ());
		// a web page is not audio; a missing file is an HTTP error
		String[][] cases = {{Host.SERVER + "/page.html", "text/html"}, {Host.SERVER + "/files/missing.wav", "HTTP 404"}};
		for (String[] failing : cases)
		{
			errors.clear ();
			download (host, failing[0]);
			assertTrue (host.until (() -> !errors.isEmpty ()));
			// The error text doubles as the failure message.
			assertTrue (errors.get (0), errors.get (0).contains (failing[1]));
			assertEquals (CacheItem.CacheState.ERROR, cache.getCacheItem (failing[0]).state);
			assertFalse (cache.isCached (failing[0]));
			// The cached path's directory must hold nothing, neither the target file nor a ".part"
			// file.
			assertEquals (0, new File (cache.getCachedPath (failing[0])).getParentFile ().list ().length);
		}
	}
}
