/*
 * Runs once per screen number in Host.SCREENS, each test on a freshly built device with Wi-Fi and
 * mounted storage and that screen opened anew. Tests choose row menu entries by number and then
 * check that three views of one cache agree: the AudioCacheMap found by the index name, the file
 * at its cached path, and the row's cached mark or the entries its menu offers. The server can be
 * slowed with setFileMillis so a download is still running when it is cancelled.
 */
package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The download-cache jobs of a screen's row menu, on its remote file track (row 1), as a person runs
 * them from the launcher on a device with Wi-Fi.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest
{
	static final String URI = Host.SERVER + "/files/remote.wav";
	/**
	 * The map is looked up by this name, and the file of this name in the app's files directory
	 * carries the index into a new process.
	 */
	static final String INDEX = "audio_cache.dat";

	/**
	 * One run per screen, named by its number.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens ()
	{
		List<Object[]> screens = new ArrayList<> ();
		for (String screen : Host.SCREENS)
		{
			screens.add (new Object[] {screen});
		}
		return screens;
	}

	private final String number;
	private Host host;
	private Screen screen;

	public CacheJobsTest (String number)
	{
		this.number = number;
	}

	/** A new process on a device with Wi-Fi and its storage mounted. */
	static Host device () throws Exception
	{
		// Also used by CacheRulesTest, and by cacheIndexOutlivesTheProcess to start a second
		// process.
		Host host = new Host ();
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService (Context.CONNECTIVITY_SERVICE);
		shadowOf (connectivity).setActiveNetworkInfo (ShadowNetworkInfo.newInstance (NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState (Environment.MEDIA_MOUNTED);
		return host;
	}

	@Before
	public void open () throws Exception
	{
		host = device ();
		screen = new Screen (host, number);
	}

	@After
	public void close () throws Exception
	{
		// Undoes the delay the cancel tests set, before the screen is torn down.
		host.server.setFileMillis (0);
		screen.controller.pause ().stop ().destroy ();
	}

	private AudioCacheMap map ()
	{
		return AudioCacheService.getCacheMap (INDEX);
	}

	/**
	 * An index entry alone is not enough: the file at its path must also exist.
	 */
	private boolean cached ()
	{
		return map ().isCached (URI) && new File (map ().getCachedPath (URI)).exists ();
	}

	private boolean marked ()
	{
		return screen.row (1).findViewById (R.id.row_cached).getVisibility () == View.VISIBLE;
	}

	/** The row's long-press menu offers that entry: it is built from the cache's state at the time. */
	private boolean offers (int group)
	{
		// Matches by group id and is true on the first item found in that group.
		ContextMenuBuilder menu = screen.contextMenu (1);
		for (int i = 0; i < menu.size (); i++)
		{
			if (menu.getItem (i).getGroupId () == group)
			{
				return true;
			}
		}
		return false;
	}

	private void offline ()
	{
		// Clearing the active network makes the device report no connection.
		shadowOf ((ConnectivityManager) host.app.getSystemService (Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo (null);
	}

	private void download ()
	{
		// Waits for both the index entry and the file, as cached checks.
		assertTrue (screen.contextItem (1, 12));
		assertTrue (host.until (this::cached));
	}

	@Test
	public void downloadAndPlayPlaysTheCachedCopy ()
	{
		assertTrue (screen.contextItem (1, 11));
		assertTrue (host.until (() -> cached () && screen.player ().isPlaying ()));
		// Not streaming shows the player reads the cached copy, while the item keeps its remote
		// URI.
		assertFalse (screen.player ().isStreaming ());
		assertEquals (URI, screen.player ().getCurrentItem ().uri);
		assertTrue (marked ());
	}

	@Test
	public void downloadOnlyCachesWithoutPlaying ()
	{
		download ();
		// Gives a playback that started by mistake time to begin before checking it did not.
		host.run (300);
		assertFalse (screen.player ().isPlaying ());
		// Once cached, the menu offers entry 19 instead of entry 12.
		assertTrue (offers (19) && !offers (12));
	}

	@Test
	public void rowMenuPlaysPausesAndStops ()
	{
		// Row 0 here, not the remote track of row 1.
		assertTrue (screen.contextItem (0, 14));
		assertTrue (host.until (() -> screen.player ().isPlaying ()));
		assertTrue (screen.contextItem (0, 16));
		assertEquals (AudioService.PlaybackState.Paused, screen.player ().getState ());
		assertTrue (screen.contextItem (0, 17));
		assertEquals (AudioService.PlaybackState.Stopped, screen.player ().getState ());
	}

	@Test
	public void cancelStopsARunningDownload ()
	{
		// Slows the server so the download is still writing its part file when entry 13 is chosen.
		host.server.setFileMillis (1000);
		assertTrue (screen.contextItem (1, 12));
		// The part file sits next to the cached path, as UrlDownloader names it.
		File part = new File (map ().getCachedPath (URI) + ".part");
		assertTrue (host.until (part::exists));
		NotificationManager notifications = (NotificationManager) host.app.getSystemService (Context.NOTIFICATION_SERVICE);
		assertNotNull (shadowOf (notifications).getNotification (R.id.audio_download_notification));
		assertTrue (screen.contextItem (1, 13));
		assertTrue (host.until (() -> !part.exists ()));
		host.run (300);
		assertFalse (map ().isCached (URI));
		assertFalse (new File (map ().getCachedPath (URI)).exists ());
		assertNotEquals (CacheItem.CacheState.DOWNLOADING, map ().getState (URI));
		assertNull (shadowOf (notifications).getNotification (R.id.audio_download_notification));
	}

	@Test
	public void aCancelledDownloadCanBeCachedAgain ()
	{
		host.server.setFileMillis (1000);
		assertTrue (screen.contextItem (1, 12));
		File part = new File (map ().getCachedPath (URI) + ".part");
		assertTrue (host.until (part::exists));
		assertTrue (screen.contextItem (1, 13));
		assertTrue (host.until (() -> !part.exists ()));
		// Retried at normal speed, the same URI must cache as if it had never been cancelled.
		host.server.setFileMillis (0);
		download ();
		assertTrue (offers (19) && !offers (12));
	}

	@Test
	public void startFromTheBeginningRewindsAndForgetsTheResumePoint ()
	{
		download ();
		screen.tap (1);
		assertTrue (host.until (() -> screen.player ().isPlaying ()));
		host.run (1000);
		screen.click (R.id.pause);
		// Pausing stores a resume point in the cache entry; entry 18 must reset both the player
		// position and that stored progress.
		assertTrue (map ().getItem (URI).progress > 0);
		assertTrue (screen.contextItem (1, 18));
		assertTrue (host.until (() -> screen.player ().getPosition () == 0));
		assertEquals (0, map ().getItem (URI).progress);
	}

	@Test
	public void clearCachedCopyDeletesTheFile ()
	{
		download ();
		File file = new File (map ().getCachedPath (URI));
		assertTrue (screen.contextItem (1, 19));
		assertTrue (host.until (() -> !file.exists () && !map ().isCached (URI)));
		assertTrue (offers (12) && !offers (19));
	}

	@Test
	public void clearCachedCopyWorksOffline ()
	{
		download ();
		File file = new File (map ().getCachedPath (URI));
		offline ();
		assertTrue (screen.contextItem (1, 19));
		assertTrue (host.until (() -> !file.exists () && !map ().isCached (URI)));
	}

	@Test
	public void reopeningForgetsACopyDeletedFromStorage ()
	{
		download ();
		screen.controller.pause ().stop ().destroy ();
		// The file is removed behind the app while the screen is closed, so only reopening can
		// notice.
		assertTrue (new File (map ().getCachedPath (URI)).delete ());
		screen = new Screen (host, number);
		assertTrue (host.until (() -> !map ().isCached (URI) && !marked ()));
		// The menu falls back to entries 11 and 12 and drops entry 19.
		assertTrue (offers (11) && offers (12) && !offers (19));
	}

	@Test
	public void aCopyStaysCachedOffline ()
	{
		download ();
		screen.controller.pause ().stop ().destroy ();
		offline ();
		// Reopening offline must keep the entry, since its file is still there.
		screen = new Screen (host, number);
		host.run (2000);
		assertTrue (map ().isCached (URI) && marked ());
		assertTrue (offers (19) && !offers (12));
	}

	@Test
	public void cacheIndexOutlivesTheProcess () throws Exception
	{
		download ();
		assertTrue (host.until (() -> host.app.getFileStreamPath (INDEX).exists ()));
		screen.controller.pause ().stop ().destroy ();
		// A new Host stands for a new process, so the index file written earlier is all that
		// carries the entry over.
		host = device ();
		screen = new Screen (host, number);
		// the row's mark waits for its next redraw when the list shows before the index has loaded
		assertTrue (host.until (() -> offers (19) && !offers (12)));
	}
}
