package com.mivorio.dev698216.app750107;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev698216.app750107.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device for the app under Robolectric: starts the stub server, feeds the media decoder's shadows
 * from the real bytes of each source (length and RIFF tags of the WAV tones), and creates, binds and starts
 * the app's services as Android would.
 */
final class Host
{
	static final String SERVER = "http://localhost:18000";

	/** Every screen the launcher lists, for the tests that run each job across the screens. */
	static final String[] SCREENS = {"323969", "323974", "323983", "323999", "324004", "324118", "324485", "564393",
			"564398", "564399", "564402", "564584", "564587"};

	final Application app = RuntimeEnvironment.getApplication ();
	final Map<String, Service> services = new HashMap<> ();
	/** Each service class started, with its latest start id. */
	final Map<String, Integer> startIds = new HashMap<> ();
	final StubServer server;

	Host () throws IOException, ReflectiveOperationException
	{
		server = StubServer.start (18000, new File ("stubs/files"));
		// a new process: the support library's broadcast manager and the cache index start empty
		AudioCacheService.putCacheMap ("audio_cache.dat", null);
		Field broadcasts = LocalBroadcastManager.class.getDeclaredField ("mInstance");
		broadcasts.setAccessible (true);
		broadcasts.set (null, null);
		ShadowMediaPlayer.setMediaInfoProvider (source -> media (name (source)));
		DataSource.setFileDescriptorTransform ((fd, offset) -> describe (fd, offset));
		ShadowApplication shadowApp = shadowOf (app);
		for (Class<? extends Service> type : new Class[] {AudioService.class, AudioCacheService.class})
		{
			Service service = service (type.getName ());
			ComponentName name = new ComponentName (app, type);
			Intent plain = new Intent (app, type);
			Intent start = new Intent ("com.mivorio.dev698216.app750107.audio.action.START", null, app, type);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent (plain, name, service.onBind (plain));
			shadowApp.setComponentNameAndServiceForBindServiceForIntent (start, name, service.onBind (start));
		}
	}

	/** The running instance of a service class, created on first use as Android does. */
	Service service (String className)
	{
		Service service = services.get (className);
		if (service == null)
		{
			try
			{
				service = Robolectric.buildService (Class.forName (className).asSubclass (Service.class)).create ().get ();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException (e);
			}
			services.put (className, service);
		}
		return service;
	}

	private static boolean bound (String className)
	{
		return className.equals (AudioService.class.getName ()) || className.equals (AudioCacheService.class.getName ());
	}

	/** Hands every started service intent to its service, lets the main looper and the clock run. */
	void step (long millis)
	{
		Intent intent;
		while ((intent = shadowOf (app).getNextStartedService ()) != null)
		{
			// Robolectric lists binds among the started services: a bind carries no action or START
			boolean bind = intent.getAction () == null || intent.getAction ().endsWith (".audio.action.START");
			if (intent.getComponent () != null && !(bind && bound (intent.getComponent ().getClassName ())))
			{
				String className = intent.getComponent ().getClassName ();
				int startId = startIds.merge (className, 1, Integer::sum);
				service (className).onStartCommand (intent, 0, startId);
			}
		}
		shadowOf (Looper.getMainLooper ()).idleFor (Duration.ofMillis (millis));
		destroyStopped ();
		try
		{
			Thread.sleep (5);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread ().interrupt ();
		}
	}

	/**
	 * A service that is not bound and stopped itself (stopSelf, or stopSelf with its latest start id) is
	 * destroyed and forgotten, as Android does: the next start creates a new instance.
	 */
	private void destroyStopped ()
	{
		services.entrySet ().removeIf (entry -> {
			ShadowService shadow = shadowOf (entry.getValue ());
			int last = startIds.getOrDefault (entry.getKey (), 0);
			boolean stopped = !bound (entry.getKey ()) && shadow.isStoppedBySelf ()
					&& (shadow.getStopSelfId () == 0 || shadow.getStopSelfId () == last || shadow.getStopSelfResultId () == last);
			if (stopped)
			{
				entry.getValue ().onDestroy ();
			}
			return stopped;
		});
	}

	/** Runs the device until the condition holds; false after 20 s of real time. */
	boolean until (BooleanSupplier condition)
	{
		long end = System.currentTimeMillis () + 20000;
		while (System.currentTimeMillis () < end)
		{
			step (20);
			if (condition.getAsBoolean ())
			{
				return true;
			}
		}
		return false;
	}

	/** Runs the device for the given span of its clock. */
	void run (long millis)
	{
		for (long t = 0; t < millis; t += 20)
		{
			step (20);
		}
	}

	private static String name (DataSource source)
	{
		try
		{
			Field field = DataSource.class.getDeclaredField ("dataSource");
			field.setAccessible (true);
			return (String) field.get (source);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException (e);
		}
	}

	/** What the decoder finds in a source: a live stream has no length and plays until it is stopped. */
	private static ShadowMediaPlayer.MediaInfo media (String source)
	{
		if (!source.endsWith ("/stream"))
		{
			return new ShadowMediaPlayer.MediaInfo (durationOf (source), 50);
		}
		// no length and no completion: the only event lies far ahead
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo (-1, 50);
		info.events.clear ();
		info.scheduleEventAtOffset (Integer.MAX_VALUE, (player, shadow) -> { });
		return info;
	}

	/** The decoder's length of a WAV file: its frames over its byte rate. */
	private static int durationOf (String source)
	{
		try
		{
			byte[] bytes = source.startsWith ("http") ? read (new URL (source).openStream ())
					: source.startsWith ("/") ? read (new FileInputStream (source)) : fdBytes.get (source);
			ByteBuffer wav = ByteBuffer.wrap (bytes).order (ByteOrder.LITTLE_ENDIAN);
			return (int) (chunk (bytes, "data").length * 1000L / wav.getInt (28));
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private static final Map<String, byte[]> fdBytes = new HashMap<> ();

	/** Names a descriptor source and has the decoder read its tags, as it would from the file. */
	private static String describe (FileDescriptor fd, long offset)
	{
		String name = "fd:" + System.identityHashCode (fd) + ":" + offset;
		try
		{
			FileInputStream in = new FileInputStream (fd);
			in.getChannel ().position (offset);
			byte[] bytes = read (in);
			fdBytes.put (name, bytes);
			addTags (name, bytes);
		}
		catch (IOException e)
		{
			// an unreadable descriptor has no tags
		}
		return name;
	}

	/** Has the decoder know the tags of a remote file. */
	static void feedRemoteTags (String url) throws IOException
	{
		addTags (url, read (new URL (url).openStream ()));
	}

	private static void addTags (String source, byte[] bytes)
	{
		byte[] info = chunk (bytes, "LIST");
		String[][] keys = {{"IART", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST},
				{"IPRD", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM}, {"ICRD", "" + MediaMetadataRetriever.METADATA_KEY_YEAR}};
		for (String[] key : keys)
		{
			byte[] value = info == null ? null : chunk (info, key[0], 4);
			if (value != null)
			{
				ShadowMediaMetadataRetriever.addMetadata (DataSource.toDataSource (source), Integer.parseInt (key[1]),
						new String (value).replace ("\0", ""));
			}
		}
	}

	private static byte[] chunk (byte[] bytes, String id)
	{
		return chunk (bytes, id, 12);
	}

	private static byte[] chunk (byte[] bytes, String id, int start)
	{
		ByteBuffer buffer = ByteBuffer.wrap (bytes).order (ByteOrder.LITTLE_ENDIAN);
		for (int at = start; at + 8 <= bytes.length; )
		{
			int size = buffer.getInt (at + 4);
			if (new String (bytes, at, 4).equals (id))
			{
				byte[] body = new byte[Math.min (size, bytes.length - at - 8)];
				System.arraycopy (bytes, at + 8, body, 0, body.length);
				return body;
			}
			at += 8 + size + (size & 1);
		}
		return null;
	}

	private static byte[] read (InputStream in) throws IOException
	{
		try (InputStream stream = in)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream ();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read (buffer)) > 0 && out.size () < 1 << 20; )
			{
				out.write (buffer, 0, n);
			}
			return out.toByteArray ();
		}
	}
}
