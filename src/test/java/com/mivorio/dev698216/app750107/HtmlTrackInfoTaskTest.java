/*
 * Serves a status page from a loopback HTTP server on a free port and runs the task against URLs
 * on that server, checking the fields it reads or the error code it reports. The server answers
 * only at /7.html, so a successful fetch of base + "/stream" shows that the task asks for that
 * page on the stream's host. Each test sets the page body, and the missing-page test also sets the
 * status code, before calling fetch.
 */
package com.mivorio.dev698216.app750107;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The status-page task's rules: what counts as a SHOUTcast status page, how its fields are read, and the error
 * code each kind of failure gives.
 */
@RunWith(RobolectricTestRunner.class)
public class HtmlTrackInfoTaskTest
{
	private HttpServer server;
	private String base;
	/**
	 * Status the handler answers with: 200 unless a test changes it. The handler runs on the
	 * server's own thread, which is why this field and page are volatile.
	 */
	private volatile int code = 200;
	private volatile String page;

	@Before
	public void start () throws Exception
	{
		// Port 0 lets the system pick a free port, and base reads the bound port back.
		server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), 0), 0);
		server.createContext ("/7.html", exchange ->
		{
			byte[] body = page.getBytes (StandardCharsets.UTF_8);
			exchange.sendResponseHeaders (code, body.length);
			try (OutputStream out = exchange.getResponseBody ())
			{
				out.write (body);
			}
		});
		server.start ();
		base = "http://localhost:" + server.getAddress ().getPort ();
	}

	@After
	public void stop ()
	{
		server.stop (0);
	}

	@Test
	public void aStatusPageGivesTheStreamsNumbersAndSong () throws Exception
	{
		// Six numbers, then the song title. The title keeps its own comma, and &amp; comes back as
		// &.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,5,32,2,128,Band - Song, Live &amp; Loud</body></html>";
		assertEquals ("3 1 5 32 2 128 Band - Song, Live & Loud", fetch (base + "/stream"));
	}

	@Test
	public void aPageThatIsNoStatusPageIsMinusOneAndBadNumbersMinusThree () throws Exception
	{
		String url = base + "/;stream.nsv";
		// A page with no body, and a body with only four of the fields, both give -1. A field that
		// is not a number gives -3. Each error is followed by an empty result.
		page = "<html><head><title>No body</title></head></html>";
		assertEquals ("error " + url + " -1, empty", fetch (url));
		page = "<html><body>3,1,5,32</body></html>";
		assertEquals ("error " + url + " -1, empty", fetch (url));
		page = "<html><body>3,1,five,32,2,128,Song</body></html>";
		assertEquals ("error " + url + " -3, empty", fetch (url));
	}

	@Test
	public void noPageIsMinusTwo () throws Exception
	{
		page = "<html><body>3,1,5,32,2,128,Song</body></html>";
		code = 404;
		assertEquals ("error " + base + "/stream -2, empty", fetch (base + "/stream"));
		// Binds a port and closes it on leaving the block, so nothing listens there. A refused
		// connection gives -2, the same as a 404.
		int closed;
		try (ServerSocket socket = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ()))
		{
			closed = socket.getLocalPort ();
		}
		assertEquals ("error http://localhost:" + closed + "/stream -2, empty", fetch ("http://localhost:" + closed + "/stream"));
	}

	/** Runs the task on the url and tells what its listener heard, once it has its result. */
	private static String fetch (String url) throws InterruptedException
	{
		List<String> heard = new ArrayList<> ();
		new HtmlTrackInfoTask (new HtmlTrackInfoTask.DownloadListener ()
		{
			@Override
			public void onResult (TrackMetadata md)
			{
				// Empty metadata is recognised by identity with TrackMetadata.empty(), so only
				// that instance prints as "empty".
				heard.add (md == TrackMetadata.empty () ? "empty" : md.currentListeners + " " + md.status + " " + md.peakListeners + " "
						+ md.maxListeners + " " + md.uniqueListeners + " " + md.bitrate + " " + md.getSongTitle ());
			}

			@Override
			public void onError (String errorUrl, int errorCode)
			{
				heard.add ("error " + errorUrl + " " + errorCode);
			}
		}).execute (url);
		// Waits at most 500 rounds of 10 ms. It stops once the last entry heard is a result, and
		// keeps waiting while only errors have been heard. A failure therefore reads as, for
		// example, "error <url> -1, empty".
		for (int i = 0; i < 500 && (heard.isEmpty () || heard.get (heard.size () - 1).startsWith ("error")); i++)
		{
			Thread.sleep (10);
			// Idling the main looper delivers the task's posted callbacks to the listener on this
			// thread.
			shadowOf (Looper.getMainLooper ()).idle ();
		}
		return String.join (", ", heard);
	}
}
