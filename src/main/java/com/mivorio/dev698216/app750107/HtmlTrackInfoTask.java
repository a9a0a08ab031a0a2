package com.mivorio.dev698216.app750107;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the SHOUTcast status page (/7.html) of a stream's server and reads the stream's
 * statistics from it. Results and errors go to the listener on the main thread; a cancelled task
 * reports nothing.
 */
final class HtmlTrackInfoTask extends TrackInfoTask<String, TrackMetadata>
{
	/**
	 * onError gets the url passed to execute and one of these codes:
	 * -1 the page is not a status page, -2 no page could be fetched, -3 the page's numbers do not
	 * parse. onResult follows every onError, with TrackMetadata.empty ().
	 */
	interface DownloadListener
	{
		void onResult (TrackMetadata metadata);
		void onError (String url, int errorCode);
	}

	// A SHOUTcast v1 server answers other agents with the audio stream itself
	private static final	String	USER_AGENT	= "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	private static final	int		TIMEOUT		= 15000;
	private static final	int		MAX_BYTES	= 8192;

	private final	DownloadListener	listener;
	private			String				url;
	private			int					errorCode;

	HtmlTrackInfoTask (DownloadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground (String... urls)
	{
		url = urls[0];
		String html;
		try
		{
			html = download (url);
		}
		catch (IOException ex)
		{
			ex.printStackTrace ();
			errorCode = -2;
			return null;
		}

		try
		{
			TrackMetadata metadata = parse (html);
			if (metadata == null) errorCode = -1;
			return metadata;
		}
		catch (NumberFormatException ex)
		{
			errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute (TrackMetadata metadata)
	{
		if (metadata == null)
		{
			listener.onError (url, errorCode);
			metadata = TrackMetadata.empty ();
		}
		listener.onResult (metadata);
	}

	// Read the start of the status page; anything but an http(s) answer 200 is an IOException
	private static String download (String streamUrl) throws IOException
	{
		URL pageUrl = new URL (new URL (streamUrl), "/7.html");
		String protocol = pageUrl.getProtocol ().toLowerCase (Locale.US);
		if (!protocol.equals ("http") && !protocol.equals ("https")) throw new IOException ("Not an http(s) URL: " + streamUrl);

		HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection ();
		try
		{
			connection.setRequestProperty ("User-Agent", USER_AGENT);
			connection.setConnectTimeout (TIMEOUT);
			connection.setReadTimeout (TIMEOUT);
			if (connection.getResponseCode () != HttpURLConnection.HTTP_OK) throw new IOException ("HTTP " + connection.getResponseCode ());

			InputStream in = connection.getInputStream ();
			byte[] buffer = new byte[MAX_BYTES];
			int length = 0;
			int count;
			while (length < buffer.length && (count = in.read (buffer, length, buffer.length - length)) != -1)
			{
				length += count;
			}
			in.close ();
			return new String (buffer, 0, length, "UTF-8");
		}
		finally
		{
			connection.disconnect ();
		}
	}

	/**
	 * Parse a status page, whose body text is
	 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
	 * Returns null when the page has no body or fewer than 7 fields (code -1), and throws
	 * NumberFormatException when one of the six numbers does not parse (code -3).
	 */
	static TrackMetadata parse (String html)
	{
		String lower = html.toLowerCase (Locale.US);
		int start = lower.indexOf ("<body");
		if (start < 0) return null;
		start = lower.indexOf ('>', start);
		if (start < 0) return null;
		int end = lower.indexOf ("</body", start);
		if (end < 0) end = html.length ();

		// Body text without tags and with entities decoded. The song title may hold commas, so
		// only the first six split the fields.
		String text = Html.fromHtml (html.substring (start + 1, end)).toString ().trim ();
		String[] fields = text.split (",", 7);
		if (fields.length < 7) return null;

		TrackMetadata metadata = new TrackMetadata (fields[6].trim ());
		metadata.currentListeners = Integer.parseInt (fields[0].trim ());
		metadata.status = Integer.parseInt (fields[1].trim ());
		metadata.peakListeners = Integer.parseInt (fields[2].trim ());
		metadata.maxListeners = Integer.parseInt (fields[3].trim ());
		metadata.uniqueListeners = Integer.parseInt (fields[4].trim ());
		metadata.bitrate = Integer.parseInt (fields[5].trim ());
		return metadata;
	}
}
