/*
 * Opens the URL, following redirects itself, turns an HTTP error into an IOException and refuses
 * content types on the caller's list before any byte is written. The body is then copied into a
 * sibling ".part" file, with the listener reporting the running count and able to stop the copy.
 * Only a full copy is renamed to the target, and any failure after connecting deletes the part
 * file and rethrows.
 */
package com.mivorio.dev698216.app750107;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a listener that can cancel. The
 * data goes to a ".part" file first, so a file under the target name is always complete.
 */
public final class UrlDownloader
{
	/**
	 * Called on the downloading thread in this order: setTotalBytes once, getUpdateInterval once,
	 * then onProgress as data arrives and once more at the end.
	 */
	public interface ProgressListener
	{
		int getUpdateInterval ();
		
		// Returns true to cancel the download
		boolean onProgress (long progressBytes);
		
		/**
		 * Gets 0 when the server sends no length.
		 */
		void setTotalBytes (long totalBytes);
	}
	
	private static final int MAX_REDIRECTS = 5;
	
	private UrlDownloader ()
	{
	}
	
	/**
	 * Returns normally when cancelled, with the part file deleted and no file written.
	 */
	public static void download (String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
		ProgressListener listener) throws IOException
	{
		URL url = new URL (uri);
		HttpURLConnection connection = null;
		// redirects counts the redirects already followed, so with MAX_REDIRECTS at 5 a sixth
		// redirect response throws.
		for (int redirects = 0; ; redirects++)
		{
			connection = (HttpURLConnection) url.openConnection ();
			connection.setConnectTimeout (15000);
			connection.setReadTimeout (30000);
			// Redirects are followed here, so they may also switch between http and https
			connection.setInstanceFollowRedirects (false);
			if (acceptHeader != null) connection.setRequestProperty ("Accept", acceptHeader);
			int code = connection.getResponseCode ();
			String location = connection.getHeaderField ("Location");
			if (code >= 300 && code < 400 && location != null)
			{
				connection.disconnect ();
				if (redirects >= MAX_REDIRECTS) throw new IOException ("Too many redirects: " + uri);
				// A relative Location is resolved against the current URL.
				url = new URL (url, location);
				continue;
			}
			if (code >= 400)
			{
				String message = connection.getResponseMessage ();
				connection.disconnect ();
				throw new IOException ("HTTP " + code + " " + message);
			}
			// The connection stays open so its body can be read below; the finally block
			// disconnects it.
			break;
		}
		
		File partFile = new File (file.getPath () + ".part");
		try
		{
			String mimeType = connection.getContentType ();
			if (mimeType != null && unacceptableMimeTypes != null)
			{
				// Drops any parameters, so "audio/mpeg; charset=x" compares as "audio/mpeg", and
				// the match ignores case.
				int pos = mimeType.indexOf (';');
				if (pos >= 0) mimeType = mimeType.substring (0, pos);
				mimeType = mimeType.trim ().toLowerCase (Locale.US);
				for (String unacceptable : unacceptableMimeTypes)
				{
					if (mimeType.equals (unacceptable.toLowerCase (Locale.US)))
						throw new IOException ("Unacceptable content type " + mimeType + ": " + uri);
				}
			}
			
			long totalBytes = connection.getContentLength ();
			listener.setTotalBytes (totalBytes > 0 ? totalBytes : 0);
			int interval = listener.getUpdateInterval ();
			
			long bytes = 0;
			long reported = 0;
			boolean cancelled = false;
			InputStream in = connection.getInputStream ();
			OutputStream out = new FileOutputStream (partFile);
			try
			{
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read (buffer)) > 0)
				{
					out.write (buffer, 0, count);
					bytes += count;
					// With an interval of 65536 and full 16384-byte reads, onProgress runs after
					// every fourth read; an interval of Integer.MAX_VALUE leaves only the final
					// call below.
					if (bytes - reported >= interval)
					{
						reported = bytes;
						if (listener.onProgress (bytes))
						{
							cancelled = true;
							break;
						}
					}
				}
				// Unless a report already cancelled, the final count is reported even when it is
				// below the interval.
				if (!cancelled) cancelled = listener.onProgress (bytes);
			}
			finally
			{
				out.close ();
				in.close ();
			}
			
			if (cancelled)
			{
				partFile.delete ();
				return;
			}
			if (!partFile.renameTo (file)) throw new IOException ("Unable to rename " + partFile + " to " + file);
		}
		catch (IOException ex)
		{
			// Covers a refused type, a failed copy and a failed rename alike.
			partFile.delete ();
			throw ex;
		}
		finally
		{
			connection.disconnect ();
		}
	}
}
