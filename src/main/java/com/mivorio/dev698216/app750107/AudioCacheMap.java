package com.mivorio.dev698216.app750107;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries, keyed by track uri. Thread-safe: the service and the saver and
 * updater threads share one instance. Listeners are called outside the lock.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete (String key, String filePath, boolean success);
	}
	
	public static final AudioCacheMap EMPTY = new AudioCacheMap (null, true);
	
	volatile DeleteListener deleteListener;
	volatile StatusChangeListener statusListener;
	
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem> ();
	private final boolean readOnly;
	
	public AudioCacheMap (DeleteListener deleteListener)
	{
		this (deleteListener, false);
	}
	
	private AudioCacheMap (DeleteListener deleteListener, boolean readOnly)
	{
		this.deleteListener = deleteListener;
		this.readOnly = readOnly;
	}
	
	// Entry for the key, created if new; call with the lock held
	private CacheItem obtain (String key)
	{
		CacheItem item = items.get (key);
		if (item == null)
		{
			item = new CacheItem ();
			items.put (key, item);
		}
		return item;
	}
	
	private void notifyStatus (String key, CacheItem.CacheState state)
	{
		StatusChangeListener listener = statusListener;
		if (listener != null) listener.setStatus (key, state);
	}
	
	// Deletes a file the map no longer references and reports it on the main thread
	private void deleteDropped (final String key, final String path)
	{
		if (path.length () == 0 || !new File (path).exists ()) return;
		FileDeleteTask task = new FileDeleteTask (new FileDeleteTask.FileDeleteCallback ()
		{
			@Override
			public void onResult (boolean success)
			{
				DeleteListener listener = deleteListener;
				if (listener != null) listener.onDelete (key, path, success);
			}
		});
		task.execute (path);
	}
	
	// Absolute path of a stored file name ("" stays "")
	private String toAbsolute (String fileName)
	{
		if (fileName == null || fileName.length () == 0) return "";
		if (new File (fileName).isAbsolute ()) return fileName;
		return getDirectory () + "/" + fileName;
	}
	
	public boolean hasItem (String key)
	{
		synchronized (items)
		{
			return items.containsKey (key);
		}
	}
	
	public void setStatus (String key, CacheItem.CacheState state)
	{
		if (readOnly) return;
		synchronized (items)
		{
			obtain (key).state = state;
		}
		notifyStatus (key, state);
	}
	
	public void setDownloaded (String key, boolean downloaded)
	{
		if (readOnly) return;
		CacheItem.CacheState state = null;
		synchronized (items)
		{
			CacheItem item = obtain (key);
			if (item.cached != downloaded)
			{
				item.cached = downloaded;
				state = item.state;
			}
		}
		if (state != null) notifyStatus (key, state);
	}
	
	public boolean isCached (String key)
	{
		synchronized (items)
		{
			CacheItem item = items.get (key);
			return item != null && item.cached && item.fileName.length () > 0;
		}
	}
	
	/**
	 * The cache folder inside the app's external music folder, or inside its private files when
	 * there is no external storage.
	 */
	public String getDirectory ()
	{
		Context context = NetworkState.getContext ();
		File base = context.getExternalFilesDir (Environment.DIRECTORY_MUSIC);
		if (base == null) base = context.getFilesDir ();
		return new File (base, "audio_cache").getAbsolutePath ();
	}
	
	/**
	 * A new file path in the cache folder, named after the key and not used by any file or other
	 * entry. For example, a second "a.mp3" becomes "a-1.mp3".
	 */
	public String createPath (String key)
	{
		String name = URLUtil.guessFileName (key, null, null).replaceAll ("[^A-Za-z0-9._-]", "_");
		String base = name;
		String ext = "";
		int dot = name.lastIndexOf ('.');
		if (dot > 0)
		{
			base = name.substring (0, dot);
			ext = name.substring (dot);
		}
		String directory = getDirectory ();
		synchronized (items)
		{
			String candidate = name;
			for (int i = 1; isTaken (key, directory, candidate); i++)
			{
				candidate = base + "-" + i + ext;
			}
			return directory + "/" + candidate;
		}
	}
	
	// A name is taken by an existing file or by another entry; call with the lock held
	private boolean isTaken (String key, String directory, String name)
	{
		if (new File (directory, name).exists ()) return true;
		String path = directory + "/" + name;
		for (Map.Entry<String, CacheItem> entry : items.entrySet ())
		{
			if (entry.getKey ().equals (key)) continue;
			String fileName = entry.getValue ().fileName;
			if (fileName.equals (name) || fileName.equals (path)) return true;
		}
		return false;
	}
	
	public void setPath (String key, String path)
	{
		if (readOnly) return;
		String directory = getDirectory ();
		String fileName = path;
		if (path.startsWith (directory + "/")) fileName = path.substring (directory.length () + 1);
		String oldPath = "";
		CacheItem.CacheState state = null;
		synchronized (items)
		{
			CacheItem item = obtain (key);
			if (!fileName.equals (item.fileName))
			{
				oldPath = toAbsolute (item.fileName);
				item.fileName = fileName;
				state = item.state;
			}
		}
		if (state != null)
		{
			deleteDropped (key, oldPath);
			notifyStatus (key, state);
		}
	}
	
	/**
	 * A key gives its entry's file path. Any other non-empty argument is a file name in the cache
	 * folder, or a path if absolute.
	 */
	public String getCachedPath (String keyOrFileName)
	{
		if (keyOrFileName == null || keyOrFileName.length () == 0) return "";
		synchronized (items)
		{
			CacheItem item = items.get (keyOrFileName);
			if (item != null) return toAbsolute (item.fileName);
		}
		return toAbsolute (keyOrFileName);
	}
	
	public CacheItem.CacheState getState (String key)
	{
		synchronized (items)
		{
			CacheItem item = items.get (key);
			return item != null ? item.state : CacheItem.CacheState.NONE;
		}
	}
	
	public void updateProgress (String key, int percent)
	{
		if (readOnly) return;
		CacheItem.CacheState state = null;
		synchronized (items)
		{
			CacheItem item = items.get (key);
			if (item != null && item.progress != percent)
			{
				item.progress = percent;
				state = item.state;
			}
		}
		if (state != null) notifyStatus (key, state);
	}
	
	public CacheItem getItem (String key)
	{
		synchronized (items)
		{
			CacheItem item = items.get (key);
			return item != null ? new CacheItem (item) : CacheItem.empty ();
		}
	}
	
	/**
	 * Copies the other map's entries in. The other map is the more recent one: on a shared key its
	 * state and progress win, and its file wins when it is cached.
	 */
	public void mergeFrom (AudioCacheMap other)
	{
		if (readOnly) return;
		Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem> ();
		synchronized (other.items)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet ())
			{
				copies.put (entry.getKey (), new CacheItem (entry.getValue ()));
			}
		}
		List<String> droppedKeys = new ArrayList<String> ();
		List<String> droppedPaths = new ArrayList<String> ();
		synchronized (items)
		{
			for (Map.Entry<String, CacheItem> entry : copies.entrySet ())
			{
				CacheItem theirs = entry.getValue ();
				CacheItem mine = items.get (entry.getKey ());
				if (mine == null)
				{
					items.put (entry.getKey (), theirs);
				}
				else
				{
					mine.state = theirs.state;
					mine.progress = theirs.progress;
					if (theirs.cached)
					{
						if (!theirs.fileName.equals (mine.fileName))
						{
							droppedKeys.add (entry.getKey ());
							droppedPaths.add (toAbsolute (mine.fileName));
						}
						mine.cached = true;
						mine.fileName = theirs.fileName;
					}
				}
			}
		}
		for (int i = 0; i < droppedKeys.size (); i++)
		{
			deleteDropped (droppedKeys.get (i), droppedPaths.get (i));
		}
	}
	
	/**
	 * Writes all entries as JSON to a temporary file, then renames it over the file.
	 */
	public synchronized void writeTo (File file) throws IOException
	{
		String text;
		try
		{
			JSONObject list = new JSONObject ();
			synchronized (items)
			{
				for (Map.Entry<String, CacheItem> entry : items.entrySet ())
				{
					CacheItem item = entry.getValue ();
					JSONObject json = new JSONObject ();
					json.put ("cached", item.cached);
					json.put ("fileName", item.fileName);
					json.put ("state", item.state.name ());
					json.put ("progress", item.progress);
					list.put (entry.getKey (), json);
				}
			}
			JSONObject root = new JSONObject ();
			root.put ("items", list);
			text = root.toString ();
		}
		catch (JSONException ex)
		{
			throw new IOException (ex.getMessage ());
		}
		File tmp = new File (file.getPath () + ".tmp");
		OutputStream out = new FileOutputStream (tmp);
		try
		{
			out.write (text.getBytes ("UTF-8"));
		}
		finally
		{
			out.close ();
		}
		if (!tmp.renameTo (file)) throw new IOException ("Unable to rename " + tmp + " to " + file);
	}
	
	/**
	 * Reads a file written by writeTo into a new map without listeners. A download that was
	 * running when the file was saved comes back as queued.
	 */
	public static AudioCacheMap readFrom (File file) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		InputStream in = new FileInputStream (file);
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read (buffer)) > 0)
			{
				bytes.write (buffer, 0, count);
			}
		}
		finally
		{
			in.close ();
		}
		AudioCacheMap map = new AudioCacheMap (null);
		try
		{
			JSONObject list = new JSONObject (bytes.toString ("UTF-8")).getJSONObject ("items");
			Iterator<String> keys = list.keys ();
			while (keys.hasNext ())
			{
				String key = keys.next ();
				JSONObject json = list.getJSONObject (key);
				CacheItem item = new CacheItem ();
				item.cached = json.optBoolean ("cached");
				item.fileName = json.optString ("fileName");
				item.state = CacheItem.CacheState.valueOf (json.optString ("state", "NONE"));
				if (item.state == CacheItem.CacheState.DOWNLOADING) item.state = CacheItem.CacheState.QUEUED;
				item.progress = json.optInt ("progress");
				map.items.put (key, item);
			}
		}
		catch (JSONException | IllegalArgumentException ex)
		{
			throw new IOException (ex.getMessage ());
		}
		return map;
	}
}
