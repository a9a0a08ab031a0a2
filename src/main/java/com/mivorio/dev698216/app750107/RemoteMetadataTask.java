package com.mivorio.dev698216.app750107;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the artist, album and year tags of a file given by URL or path. The listener gets null
 * when the file cannot be read.
 */
final class RemoteMetadataTask extends TrackInfoTask<String, TrackInfo>
{
	private final	TrackInfoListener	listener;

	RemoteMetadataTask (TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground (String... uris)
	{
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
		try
		{
			String lower = uri.toLowerCase (Locale.US);
			if (lower.startsWith ("http://") || lower.startsWith ("https://"))
			{
				retriever.setDataSource (uri, new HashMap<String, String> ());
			}
			else
			{
				retriever.setDataSource (uri);
			}
			return readTags (retriever);
		}
		catch (RuntimeException ex)
		{
			ex.printStackTrace ();
			return null;
		}
		finally
		{
			try
			{
				retriever.release ();
			}
			catch (IOException ex)
			{
				ex.printStackTrace ();
			}
		}
	}

	@Override
	protected void onPostExecute (TrackInfo trackInfo)
	{
		listener.onTrackInfo (trackInfo);
	}
}
