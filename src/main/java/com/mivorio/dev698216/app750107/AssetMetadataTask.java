package com.mivorio.dev698216.app750107;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset file, then closes its descriptor. The
 * listener gets null when the file cannot be read.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final	TrackInfoListener	listener;

	AssetMetadataTask (TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground (AssetFileDescriptor... descriptors)
	{
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever ();
		try
		{
			retriever.setDataSource (afd.getFileDescriptor (), afd.getStartOffset (), afd.getLength ());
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
				afd.close ();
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
