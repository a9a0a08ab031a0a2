package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The track list of one audio screen, with its current track and its shuffle and repeat modes.
 * Made only by PlaylistBuilder (from the screen's four string arrays) and PlaylistLoader (from
 * the playlist file). List positions never move; shuffling only changes the order next and
 * previous follow. Public methods are synchronized because the playlist manager builds and saves
 * on its worker thread while the screen and AudioService use the list on the main thread.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	
	public enum AdvanceReason { MANUAL }
	
	public enum PlaylistLoadMode { AUTOMATIC }
	
	// States of a builder or loader
	private static final int PENDING = 0;
	private static final int RUNNING = 1;
	private static final int DONE = 2;
	
	private static final Random random = new Random ();
	
	// The owning activity's class name
	public String id;
	// Asset folder of the tracks: asset path = folder + "/" + item uri
	public String folder;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	
	private String name;
	private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	// file, title, description, type of each track, as the arrays and the file hold them
	private final ArrayList<String[]> rows;
	private final ArrayList<AudioItem> items;
	// Play order in SHUFFLE mode
	private int[] order;
	private boolean shuffled;
	private int currentIndex = -1;
	
	private Playlist (ArrayList<String[]> rows)
	{
		this.rows = rows;
		items = new ArrayList<AudioItem> (rows.size ());
		for (String[] row : rows)
		{
			items.add (new AudioItem (row[0], row[1], row[2], TrackType.fromName (row[3])));
		}
		order = identity (rows.size ());
	}
	
	// True when the files array holds a .m3u or .pls URL that the manager must expand
	public static boolean isExpandable (Context context, int typesRes, int filesRes)
	{
		for (String file : context.getResources ().getStringArray (filesRes))
		{
			if (containerType (file) != null) return true;
		}
		return false;
	}
	
	// Debug hook called before the service's playlist is compared; nothing to check
	public static void checkConsistency ()
	{
	}
	
	public synchronized int size ()
	{
		return items.size ();
	}
	
	public synchronized AudioItem getItem (int index)
	{
		return isValidIndex (index) ? items.get (index) : null;
	}
	
	public synchronized boolean isValidIndex (int index)
	{
		return index >= 0 && index < items.size ();
	}
	
	public synchronized int getCurrentIndex ()
	{
		return currentIndex;
	}
	
	// -1 clears the current track; other invalid values are ignored
	public synchronized void setCurrentIndex (int index)
	{
		if (index == -1 || isValidIndex (index)) currentIndex = index;
	}
	
	public synchronized AudioItem getCurrentItem ()
	{
		return getItem (currentIndex);
	}
	
	public synchronized boolean isCurrentIndex (int index)
	{
		return index != -1 && index == currentIndex;
	}
	
	public synchronized String getUri (int index)
	{
		return isValidIndex (index) ? items.get (index).uri : null;
	}
	
	// Position of this very item object
	public synchronized int indexOf (AudioItem item)
	{
		for (int i = 0; i < items.size (); i++)
		{
			if (items.get (i) == item) return i;
		}
		return -1;
	}
	
	public synchronized int indexOfUri (String uri)
	{
		for (int i = 0; i < items.size (); i++)
		{
			String itemUri = items.get (i).uri;
			if (uri == null ? itemUri == null : uri.equals (itemUri)) return i;
		}
		return -1;
	}
	
	// Same logical playlist (same id); accepts null
	public boolean isSameAs (Playlist other)
	{
		if (other == null) return false;
		if (id == null || other.id == null) return other == this;
		return id.equals (other.id);
	}
	
	// Same object
	public boolean isEqualTo (Object other)
	{
		return other == this;
	}
	
	// Same tracks in the same positions and the same play order, so one order is not shuffled twice
	public boolean hasSameOrder (Playlist other)
	{
		if (other == this) return true;
		if (other == null) return false;
		String[] otherUris;
		int[] otherOrder;
		synchronized (other)
		{
			otherUris = other.uris ();
			otherOrder = other.order.clone ();
		}
		synchronized (this)
		{
			return Arrays.equals (uris (), otherUris) && Arrays.equals (order, otherOrder);
		}
	}
	
	// A new random play order with the current track first; positions do not move
	public synchronized void shuffle ()
	{
		int n = items.size ();
		if (n == 0) return;
		order = identity (n);
		for (int i = n - 1; i > 0; i--)
		{
			int j = random.nextInt (i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		if (currentIndex != -1)
		{
			int at = positionOf (order, currentIndex);
			order[at] = order[0];
			order[0] = currentIndex;
		}
		shuffled = true;
	}
	
	// One step back in play order; wraps to the last track unless repeat is OFF
	public synchronized boolean previous ()
	{
		int n = items.size ();
		if (n == 0) return false;
		int[] playOrder = playOrder ();
		if (currentIndex == -1)
		{
			currentIndex = playOrder[0];
			return true;
		}
		int at = positionOf (playOrder, currentIndex);
		if (at > 0)
		{
			currentIndex = playOrder[at - 1];
			return true;
		}
		if (repeatMode == RepeatMode.OFF) return false;
		currentIndex = playOrder[n - 1];
		return true;
	}
	
	// One step on in play order; wraps to the first track unless repeat is OFF
	public synchronized boolean next (AdvanceReason reason)
	{
		int n = items.size ();
		if (n == 0) return false;
		int[] playOrder = playOrder ();
		if (currentIndex == -1)
		{
			currentIndex = playOrder[0];
			return true;
		}
		int at = positionOf (playOrder, currentIndex);
		if (at < n - 1)
		{
			currentIndex = playOrder[at + 1];
			return true;
		}
		if (repeatMode == RepeatMode.OFF) return false;
		currentIndex = playOrder[0];
		return true;
	}
	
	// Positions in the order next and previous follow
	private int[] playOrder ()
	{
		if (shuffleMode != ShuffleMode.SHUFFLE) return identity (items.size ());
		// The mode may have been set on a list that was never shuffled
		if (!shuffled) shuffle ();
		return order;
	}
	
	private String[] uris ()
	{
		String[] uris = new String[items.size ()];
		for (int i = 0; i < uris.length; i++)
		{
			uris[i] = items.get (i).uri;
		}
		return uris;
	}
	
	private static int[] identity (int size)
	{
		int[] positions = new int[size];
		for (int i = 0; i < size; i++)
		{
			positions[i] = i;
		}
		return positions;
	}
	
	private static int positionOf (int[] positions, int index)
	{
		for (int i = 0; i < positions.length; i++)
		{
			if (positions[i] == index) return i;
		}
		return -1;
	}
	
	// "m3u" or "pls" for an http(s) URL whose path ends so (ignoring case), else null
	private static String containerType (String file)
	{
		if (file == null) return null;
		String text = file.toLowerCase (Locale.ROOT);
		if (!text.startsWith ("http://") && !text.startsWith ("https://")) return null;
		int end = text.length ();
		int query = text.indexOf ('?');
		if (query >= 0) end = query;
		int fragment = text.indexOf ('#');
		if (fragment >= 0 && fragment < end) end = fragment;
		text = text.substring (0, end);
		if (text.endsWith (".m3u")) return "m3u";
		if (text.endsWith (".pls")) return "pls";
		return null;
	}
	
	// Entry i of a string array, "" where the array ends
	private static String entry (String[] array, int i)
	{
		return (array != null && i < array.length && array[i] != null) ? array[i] : "";
	}
	
	/**
	 * Builds a Playlist. The activity fills it from its four string arrays with fromResources (or
	 * builds an empty seed for the manager to expand); the manager's expander fills it with
	 * addTracks, which replaces .m3u and .pls URLs by the streams they list. cancel () may be
	 * called from the main thread while addTracks runs on the manager's worker thread.
	 */
	public static class PlaylistBuilder
	{
		// Storage name "AudioNNNNNN/playlist_..."; the part before the last "/" is the asset folder
		public String name;
		public String playlistId;
		public PlaylistLoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		// Explicit asset folder; wins over the one derived from name or playlistId
		public String folder;
		public String title;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		
		private final ArrayList<String[]> rows = new ArrayList<String[]> ();
		private volatile boolean cancelled;
		private volatile int state = PENDING;
		private volatile HttpURLConnection connection;
		
		public PlaylistBuilder (Context context)
		{
		}
		
		public PlaylistBuilder (String id, String title)
		{
			playlistId = id;
			this.title = title;
		}
		
		public PlaylistBuilder fromResources (Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources res = context.getResources ();
			String[] files = res.getStringArray (filesRes);
			String[] titles = res.getStringArray (titlesRes);
			String[] descriptions = res.getStringArray (descriptionsRes);
			String[] types = res.getStringArray (typesRes);
			for (int i = 0; i < files.length; i++)
			{
				if (entry (files, i).length () == 0) continue;
				rows.add (new String[] { files[i], entry (titles, i), entry (descriptions, i), entry (types, i) });
			}
			return this;
		}
		
		// Runs on the manager's worker thread; a container that cannot be read stays as its own row
		public PlaylistBuilder addTracks (String[] files, String[] titles, String[] descriptions, String[] types)
		{
			state = RUNNING;
			try
			{
				for (int i = 0; i < files.length; i++)
				{
					if (cancelled) return this;
					if (entry (files, i).length () == 0) continue;
					String[] row = { files[i], entry (titles, i), entry (descriptions, i), entry (types, i) };
					String type = containerType (row[0]);
					if (type == null)
					{
						rows.add (row);
						continue;
					}
					ArrayList<String[]> entries = expand (row, type);
					if (cancelled) return this;
					if (entries.isEmpty ()) rows.add (row);
					else rows.addAll (entries);
				}
				return this;
			}
			finally
			{
				state = DONE;
			}
		}
		
		// Null only when the builder was cancelled
		public Playlist build ()
		{
			state = RUNNING;
			try
			{
				if (cancelled) return null;
				Playlist playlist = new Playlist (new ArrayList<String[]> (rows));
				playlist.id = playlistId;
				playlist.name = name;
				if (folder != null && folder.length () > 0) playlist.folder = folder;
				else if (name != null && name.lastIndexOf ('/') >= 0) playlist.folder = name.substring (0, name.lastIndexOf ('/'));
				else playlist.folder = (playlistId != null ? playlistId.substring (playlistId.lastIndexOf ('.') + 1) : "");
				playlist.title = title;
				playlist.description = description;
				playlist.author = author;
				playlist.imageUrl = imageUrl;
				playlist.link = link;
				if (loadMode != null) playlist.loadMode = loadMode;
				if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
				if (repeatMode != null) playlist.repeatMode = repeatMode;
				if (playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle ();
				return playlist;
			}
			finally
			{
				state = DONE;
			}
		}
		
		public boolean isPending ()
		{
			return state == PENDING;
		}
		
		public boolean isRunning ()
		{
			return state == RUNNING;
		}
		
		public void cancel ()
		{
			cancelled = true;
			HttpURLConnection open = connection;
			if (open != null) open.disconnect ();
		}
		
		public boolean isCancelled ()
		{
			return cancelled;
		}
		
		/**
		 * The rows a container lists: uri, its own title or else the container's, and the
		 * container's description and type. Empty when it cannot be read.
		 */
		private ArrayList<String[]> expand (String[] container, String type)
		{
			ArrayList<String[]> entries = new ArrayList<String[]> ();
			String text;
			try
			{
				text = fetch (container[0]);
			}
			catch (IOException e)
			{
				return entries;
			}
			if (text == null) return entries;
			String[] lines = text.split ("\r\n|\r|\n");
			if ("m3u".equals (type))
			{
				String entryTitle = null;
				for (String line : lines)
				{
					line = line.trim ();
					if (line.length () == 0) continue;
					if (line.startsWith ("#"))
					{
						if (line.regionMatches (true, 0, "#EXTINF:", 0, 8))
						{
							int comma = line.indexOf (',');
							entryTitle = (comma >= 0 ? line.substring (comma + 1).trim () : null);
						}
						continue;
					}
					entries.add (entryRow (container, line, entryTitle));
					entryTitle = null;
				}
			}
			else
			{
				TreeMap<Integer, String> entryFiles = new TreeMap<Integer, String> ();
				HashMap<Integer, String> entryTitles = new HashMap<Integer, String> ();
				for (String line : lines)
				{
					int equals = line.indexOf ('=');
					if (equals < 0) continue;
					String key = line.substring (0, equals).trim ().toLowerCase (Locale.ROOT);
					String value = line.substring (equals + 1).trim ();
					try
					{
						if (key.startsWith ("file")) entryFiles.put (Integer.parseInt (key.substring (4)), value);
						else if (key.startsWith ("title")) entryTitles.put (Integer.parseInt (key.substring (5)), value);
					}
					catch (NumberFormatException e)
					{
					}
				}
				for (Map.Entry<Integer, String> file : entryFiles.entrySet ())
				{
					if (file.getValue ().length () > 0) entries.add (entryRow (container, file.getValue (), entryTitles.get (file.getKey ())));
				}
			}
			return entries;
		}
		
		private static String[] entryRow (String[] container, String uri, String entryTitle)
		{
			try
			{
				uri = new URL (new URL (container[0]), uri).toString ();
			}
			catch (MalformedURLException e)
			{
			}
			String rowTitle = (entryTitle != null && entryTitle.length () > 0 ? entryTitle : container[1]);
			return new String[] { uri, rowTitle, container[2], container[3] };
		}
		
		// The body of a 200 answer as UTF-8 text (at most 1 MB), null for any other answer
		private String fetch (String url) throws IOException
		{
			HttpURLConnection open = (HttpURLConnection) new URL (url).openConnection ();
			connection = open;
			try
			{
				open.setConnectTimeout (15000);
				open.setReadTimeout (15000);
				open.setInstanceFollowRedirects (true);
				if (cancelled || open.getResponseCode () != HttpURLConnection.HTTP_OK) return null;
				InputStream in = open.getInputStream ();
				try
				{
					ByteArrayOutputStream body = new ByteArrayOutputStream ();
					byte[] buffer = new byte[8192];
					int count;
					while (body.size () < 1048576 && (count = in.read (buffer, 0, Math.min (buffer.length, 1048576 - body.size ()))) > 0)
					{
						body.write (buffer, 0, count);
					}
					return body.toString ("UTF-8");
				}
				finally
				{
					in.close ();
				}
			}
			finally
			{
				connection = null;
				open.disconnect ();
			}
		}
	}
	
	/**
	 * Reads and writes a playlist file: plain UTF-8 JSON in the app's private files. The manager
	 * sets cancelMode from the main thread while load runs on its worker thread.
	 */
	public static class PlaylistLoader
	{
		public enum CancelMode { CANCELLED }
		
		// Time of the file in ms since 1970, 0 before load
		public volatile long lastModified;
		public volatile CancelMode cancelMode;
		
		private final Playlist playlist;
		private volatile int state = PENDING;
		private volatile boolean failed;
		private JSONObject loaded;
		
		public PlaylistLoader ()
		{
			playlist = null;
		}
		
		public PlaylistLoader (Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		/**
		 * A missing file throws FileNotFoundException; a file that reads but does not parse sets
		 * hasFailed.
		 */
		public void load (Context context, String fileName) throws IOException
		{
			state = RUNNING;
			try
			{
				loaded = null;
				failed = false;
				lastModified = context.getFileStreamPath (fileName).lastModified ();
				InputStream in = context.openFileInput (fileName);
				ByteArrayOutputStream text = new ByteArrayOutputStream ();
				try
				{
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read (buffer)) > 0)
					{
						text.write (buffer, 0, count);
					}
				}
				finally
				{
					in.close ();
				}
				if (isCancelled ()) return;
				try
				{
					JSONObject object = new JSONObject (text.toString ("UTF-8"));
					if (object.optInt ("format") == 1 && object.optJSONArray ("tracks") != null) loaded = object;
					else failed = true;
				}
				catch (JSONException e)
				{
					failed = true;
				}
			}
			finally
			{
				state = DONE;
			}
		}
		
		// The playlist the last load read, null if there is none
		public Playlist build (Context context)
		{
			JSONObject object = loaded;
			if (object == null) return null;
			ArrayList<String[]> rows = new ArrayList<String[]> ();
			JSONArray tracks = object.optJSONArray ("tracks");
			for (int i = 0; i < tracks.length (); i++)
			{
				JSONObject track = tracks.optJSONObject (i);
				if (track == null || track.optString ("file").length () == 0) continue;
				rows.add (new String[] { track.optString ("file"), track.optString ("title"),
					track.optString ("description"), track.optString ("type") });
			}
			Playlist playlist = new Playlist (rows);
			playlist.id = text (object, "id");
			playlist.name = text (object, "name");
			playlist.folder = text (object, "folder");
			playlist.title = text (object, "title");
			playlist.description = text (object, "description");
			playlist.author = text (object, "author");
			playlist.imageUrl = text (object, "imageUrl");
			playlist.link = text (object, "link");
			playlist.loadMode = constant (PlaylistLoadMode.class, object.optString ("loadMode"), PlaylistLoadMode.AUTOMATIC);
			playlist.shuffleMode = constant (ShuffleMode.class, object.optString ("shuffleMode"), ShuffleMode.SEQUENTIAL);
			playlist.repeatMode = constant (RepeatMode.class, object.optString ("repeatMode"), RepeatMode.OFF);
			// Kept only when it is a permutation of the positions; the identity order is not shuffled
			JSONArray order = object.optJSONArray ("order");
			if (order != null && order.length () == rows.size ())
			{
				int[] positions = new int[rows.size ()];
				boolean[] seen = new boolean[rows.size ()];
				boolean valid = true;
				for (int i = 0; i < positions.length && valid; i++)
				{
					positions[i] = order.optInt (i, -1);
					valid = positions[i] >= 0 && positions[i] < positions.length && !seen[positions[i]];
					if (valid) seen[positions[i]] = true;
				}
				if (valid)
				{
					playlist.order = positions;
					playlist.shuffled = !Arrays.equals (positions, identity (positions.length));
				}
			}
			playlist.setCurrentIndex (object.optInt ("currentIndex", -1));
			return playlist;
		}
		
		// Writes the constructor's playlist; cancelMode does not apply
		public void save (Context context, String fileName) throws IOException
		{
			state = RUNNING;
			try
			{
				String text;
				try
				{
					text = toJson (playlist).toString ();
				}
				catch (JSONException e)
				{
					throw new IOException (e);
				}
				OutputStream out = context.openFileOutput (fileName, Context.MODE_PRIVATE);
				try
				{
					out.write (text.getBytes ("UTF-8"));
				}
				finally
				{
					out.close ();
				}
			}
			finally
			{
				state = DONE;
			}
		}
		
		public boolean isCancelled ()
		{
			return cancelMode == CancelMode.CANCELLED;
		}
		
		// load ended without a playlist for a reason other than cancel or an exception
		public boolean hasFailed ()
		{
			return failed;
		}
		
		public boolean isPending ()
		{
			return state == PENDING;
		}
		
		public boolean isRunning ()
		{
			return state == RUNNING;
		}
		
		// A snapshot taken under the playlist's lock; null strings are left out
		private static JSONObject toJson (Playlist playlist) throws JSONException
		{
			synchronized (playlist)
			{
				JSONObject object = new JSONObject ();
				object.put ("format", 1);
				object.put ("id", playlist.id);
				object.put ("name", playlist.name);
				object.put ("folder", playlist.folder);
				object.put ("title", playlist.title);
				object.put ("description", playlist.description);
				object.put ("author", playlist.author);
				object.put ("imageUrl", playlist.imageUrl);
				object.put ("link", playlist.link);
				object.put ("loadMode", playlist.loadMode.name ());
				object.put ("shuffleMode", playlist.shuffleMode.name ());
				object.put ("repeatMode", playlist.repeatMode.name ());
				object.put ("currentIndex", playlist.currentIndex);
				JSONArray order = new JSONArray ();
				for (int position : playlist.order)
				{
					order.put (position);
				}
				object.put ("order", order);
				JSONArray tracks = new JSONArray ();
				for (String[] row : playlist.rows)
				{
					JSONObject track = new JSONObject ();
					track.put ("file", row[0]);
					track.put ("title", row[1]);
					track.put ("description", row[2]);
					track.put ("type", row[3]);
					tracks.put (track);
				}
				object.put ("tracks", tracks);
				return object;
			}
		}
		
		private static String text (JSONObject object, String key)
		{
			return object.isNull (key) ? null : object.optString (key);
		}
		
		private static <E extends Enum<E>> E constant (Class<E> type, String name, E fallback)
		{
			try
			{
				return Enum.valueOf (type, name);
			}
			catch (IllegalArgumentException e)
			{
				return fallback;
			}
		}
	}
}
