package com.mivorio.dev698216.app750107.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio stream server (SHOUTcast v1 style) and the download host the app
 * talks to. It is not the real server: a small local program for trying the app and its tests.
 * Serves files from a folder at /files/<name>, an HTML page at /page.html, an endless live stream
 * at /stream, a playlist listing that stream at /live.m3u and the status page /7.html, which is
 * computed from the stream's own live state (listeners, peak, unique, max, bitrate, title).
 */
public class StubServer
{
	public static final	int		DEFAULT_PORT		= 18000;
	public static final	int		MAX_LISTENERS		= 32;
	public static final	int		BITRATE				= 128;
	
	/** One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 1152 samples, 417 bytes. */
	private static final	byte[]	FRAME				= new byte[144 * BITRATE * 1000 / 44100];
	private static final	String[]	TITLES			= { "Stub Artist - First Song", "Stub Artist - Second Song, Live", "Other Band - Third Song" };
	private static final	Map<Integer, StubServer>	RUNNING	= new HashMap<> ();
	
	static
	{
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC0;
	}
	
	private final	HttpServer		server;
	private final	ExecutorService	executor;
	private final	File			folder;
	private final	Set<String>		uniqueListeners	= new HashSet<> ();
	private			int				listeners;
	private			int				peakListeners;
	private	volatile	String		title			= TITLES[0];
	private	volatile	boolean		statusPage		= true;
	private	volatile	int			fileMillis;
	
	private StubServer (int port, File folder) throws IOException
	{
		this.folder = folder;
		server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), port), 0);
		server.createContext ("/files/", this::serveFile);
		server.createContext ("/page.html", exchange -> send (exchange, "text/html",
				"<html><head><title>Not audio</title></head><body><p>This is a web page, not an audio file.</p></body></html>"));
		server.createContext ("/live.m3u", this::servePlaylist);
		server.createContext ("/7.html", this::serveStatus);
		server.createContext ("/stream", this::serveStream);
		executor = Executors.newCachedThreadPool ();
		server.setExecutor (executor);
		server.start ();
	}
	
	/** Starts a server on the port, or returns the one this JVM already runs there. */
	public static synchronized StubServer start (int port, File folder) throws IOException
	{
		StubServer stub = RUNNING.get (port);
		if (stub == null)
		{
			stub = new StubServer (port, folder);
			RUNNING.put (port, stub);
		}
		return stub;
	}
	
	public void stop ()
	{
		synchronized (StubServer.class)
		{
			RUNNING.values ().remove (this);
		}
		server.stop (0);
		executor.shutdownNow ();
	}
	
	public int port ()
	{
		return server.getAddress ().getPort ();
	}
	
	public void setTitle (String title)
	{
		this.title = title;
	}
	
	/** With false, /7.html answers a plain web page, as a host that runs no stream server does. */
	public void setStatusPage (boolean statusPage)
	{
		this.statusPage = statusPage;
	}
	
	/** Spreads each file's body over about this many milliseconds, as a slow network does; 0 sends it at once. */
	public void setFileMillis (int millis)
	{
		fileMillis = millis;
	}
	
	private void serveFile (HttpExchange exchange) throws IOException
	{
		String name = exchange.getRequestURI ().getPath ().substring ("/files/".length ());
		File file = new File (folder, new File (name).getName ());
		if (name.isEmpty () || !file.isFile ())
		{
			exchange.sendResponseHeaders (404, -1);
			exchange.close ();
			return;
		}
		String type = name.endsWith (".mp3") ? "audio/mpeg" : name.endsWith (".wav") ? "audio/wav"
				: name.endsWith (".ogg") ? "audio/ogg" : "application/octet-stream";
		exchange.getResponseHeaders ().set ("Content-Type", type);
		if ("HEAD".equals (exchange.getRequestMethod ()))
		{
			exchange.getResponseHeaders ().set ("Content-Length", Long.toString (file.length ()));
			exchange.sendResponseHeaders (200, -1);
		}
		else
		{
			exchange.sendResponseHeaders (200, file.length ());
			try (OutputStream out = exchange.getResponseBody ())
			{
				byte[] body = Files.readAllBytes (file.toPath ());
				for (int part = 0; part < 10; part++)
				{
					out.write (body, part * body.length / 10, (part + 1) * body.length / 10 - part * body.length / 10);
					out.flush ();
					Thread.sleep (fileMillis / 10);
				}
			}
			catch (InterruptedException e)
			{
				// the server stopped
			}
		}
		exchange.close ();
	}
	
	private void servePlaylist (HttpExchange exchange) throws IOException
	{
		String host = exchange.getRequestHeaders ().getFirst ("Host");
		if (host == null)
		{
			host = "localhost:" + port ();
		}
		send (exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + title + "\nhttp://" + host + "/stream\n");
	}
	
	private void serveStatus (HttpExchange exchange) throws IOException
	{
		if (!statusPage)
		{
			send (exchange, "text/html", "<html><body><p>No stream here.</p></body></html>");
			return;
		}
		String line;
		synchronized (this)
		{
			line = listeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size () + "," + BITRATE + ","
					+ title.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
		}
		send (exchange, "text/html", "<html><body>" + line + "</body></html>");
	}
	
	/** Sends silent MP3 frames at the bitrate's pace until the client goes away. */
	private void serveStream (HttpExchange exchange) throws IOException
	{
		synchronized (this)
		{
			listeners++;
			peakListeners = Math.max (peakListeners, listeners);
			uniqueListeners.add (exchange.getRemoteAddress ().getAddress ().getHostAddress ());
		}
		try (OutputStream out = exchange.getResponseBody ())
		{
			exchange.getResponseHeaders ().set ("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders ().set ("icy-name", "Stub Radio");
			exchange.getResponseHeaders ().set ("icy-br", Integer.toString (BITRATE));
			exchange.sendResponseHeaders (200, 0);
			long started = System.currentTimeMillis ();
			long sent = 0;
			while (true)
			{
				long due = (System.currentTimeMillis () - started) * 44100 / 1152 / 1000 + 1;
				for (; sent < due; sent++)
				{
					out.write (FRAME);
				}
				out.flush ();
				Thread.sleep (100);
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the listener went away or the server stopped
		}
		finally
		{
			synchronized (this)
			{
				listeners--;
			}
			exchange.close ();
		}
	}
	
	private static void send (HttpExchange exchange, String type, String text) throws IOException
	{
		byte[] body = text.getBytes (StandardCharsets.UTF_8);
		exchange.getResponseHeaders ().set ("Content-Type", type);
		exchange.sendResponseHeaders (200, body.length);
		try (OutputStream out = exchange.getResponseBody ())
		{
			out.write (body);
		}
	}
	
	/** Arguments: [port] [folder]. Runs until killed; the title changes every 30 seconds. */
	public static void main (String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt (args[0]) : DEFAULT_PORT;
		File folder = new File (args.length > 1 ? args[1] : "stubs/files");
		StubServer stub = start (port, folder);
		String base = "http://localhost:" + stub.port ();
		System.out.println ("Stub server (not the real server) serving " + folder.getAbsolutePath ());
		System.out.println (base + "/files/<name>  " + base + "/page.html  " + base + "/stream  " + base + "/live.m3u  " + base + "/7.html");
		for (int i = 1; ; i++)
		{
			Thread.sleep (30000);
			stub.setTitle (TITLES[i % TITLES.length]);
		}
	}
}
