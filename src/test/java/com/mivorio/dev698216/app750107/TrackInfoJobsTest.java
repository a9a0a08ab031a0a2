package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivorio.dev698216.app750107.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The "Track info" entry of every screen's row menu: the tags of a file, the status of a live stream, a stream
 * whose server gives no status page, and the dialog across a rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoJobsTest
{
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
	private StubServer stub;
	private Screen screen;
	private final List<HttpURLConnection> listeners = new ArrayList<> ();

	public TrackInfoJobsTest (String number)
	{
		this.number = number;
	}

	@Before
	public void open () throws Exception
	{
		host = new Host ();
		stub = StubServer.start (18000, null);
		stub.setStatusPage (true);
		screen = new Screen (host, number);
	}

	@After
	public void close ()
	{
		stub.setStatusPage (true);
		stub.setTitle ("Stub Artist - First Song");
		for (HttpURLConnection listener : listeners)
		{
			listener.disconnect ();
		}
	}

	@Test
	public void assetFileShowsItsTags ()
	{
		Dialog dialog = trackInfo (0);
		assertEquals ("Tone|Tone Maker|Shipped Tones|2024||A short tone that ships with the app", shown (dialog));
	}

	@Test
	public void remoteFileShowsItsTags () throws Exception
	{
		Host.feedRemoteTags (Host.SERVER + "/files/remote.wav");
		Dialog dialog = trackInfo (1);
		assertEquals ("Remote tone|Remote Artist|Served Tones|2025||A short tone from the download server", shown (dialog));
	}

	@Test
	public void liveStreamShowsTheServersStatus () throws Exception
	{
		// three listeners come, one goes: 2 now, 1 unique address, peak 3 (or what earlier tests reached)
		int peak = Math.max (3, Integer.parseInt (status ().split (",")[2]));
		for (int i = 0; i < 3; i++)
		{
			listen ();
		}
		listeners.remove (0).disconnect ();
		assertTrue (host.until (() -> status ().startsWith ("2,")));
		stub.setTitle ("Band - Song, Live & Loud");
		String item = screen.rowTitle (2);
		Dialog dialog = trackInfo (2);
		String nl = System.lineSeparator ();
		assertEquals (item + nl + nl + "Band - Song, Live & Loud||||Stream online" + nl + "Listeners: 2 (1 unique)" + nl
				+ "Peak listeners: " + peak + nl + "Max listeners: 32" + nl + "Bitrate: 128 kbps|The live stream", shown (dialog));
	}

	@Test
	public void streamWithoutStatusPageShowsTheItemAndIsNotAskedAgain ()
	{
		stub.setStatusPage (false);
		String item = screen.rowTitle (2);
		Dialog dialog = trackInfo (2);
		assertEquals (item + "|||||The live stream", shown (dialog));
		dialog.cancel ();
		// on a device showDialog prepares the kept dialog again; Robolectric's prepares only a new one
		screen.activity ().removeDialog (2);
		// the server has its page again, but the stream was marked bad: no second request
		stub.setStatusPage (true);
		dialog = trackInfo (2);
		assertEquals (item + "|||||The live stream", shown (dialog));
	}

	@Test
	public void dialogKeepsItsScrollPositionAcrossRotation ()
	{
		Dialog before = trackInfo (0);
		((ScrollView) before.findViewById (R.id.scrollview)).scrollTo (0, 40);
		screen.rotate ();
		// Robolectric keeps managed dialogs out of the saved state: do what the new activity does on a device
		before.dismiss ();
		screen.activity ().showDialog (2);
		host.run (300);
		Dialog after = ShadowDialog.getLatestDialog ();
		assertEquals ("Tone|Tone Maker|Shipped Tones|2024||A short tone that ships with the app", shown (after));
		assertEquals (40, after.findViewById (R.id.scrollview).getScrollY ());
	}

	/** Picks "Track info" in the row's menu and waits for the track-info dialog. */
	private Dialog trackInfo (int row)
	{
		assertTrue (screen.contextItem (row, 6));
		assertTrue ("track info dialog", host.until (() -> ShadowDialog.getLatestDialog () != null
				&& ShadowDialog.getLatestDialog ().isShowing () && ShadowDialog.getLatestDialog ().findViewById (R.id.title_text) != null));
		return ShadowDialog.getLatestDialog ();
	}

	/** Title, artist, album, year, stream status and description as the dialog shows them; hidden rows are empty. */
	private static String shown (Dialog dialog)
	{
		StringBuilder text = new StringBuilder ();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text})
		{
			TextView view = dialog.findViewById (id);
			text.append (text.length () > 0 ? "|" : "").append (view.getVisibility () == View.VISIBLE ? view.getText () : "");
		}
		return text.toString ();
	}

	private void listen () throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL (Host.SERVER + "/stream").openConnection ();
		connection.getInputStream ().read ();
		listeners.add (connection);
	}

	/** The status line the stream server publishes now. */
	private static String status ()
	{
		try (InputStream in = new URL (Host.SERVER + "/7.html").openStream ())
		{
			return new Scanner (in).useDelimiter ("\\A").next ().replaceAll ("<[^>]*>", "");
		}
		catch (Exception e)
		{
			return "";
		}
	}
}
