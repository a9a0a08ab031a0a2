package com.mivorio.dev698216.app750107;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track info tasks, so a screen keeps whichever one is running in one field
 * and can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** The file's artist, album and year as the tag tasks read them; a missing tag reads as "". */
	static TrackInfo readTags (MediaMetadataRetriever retriever)
	{
		TrackInfo trackInfo = new TrackInfo ();
		trackInfo.artist = tag (retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		trackInfo.album = tag (retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		trackInfo.year = tag (retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		return trackInfo;
	}

	private static String tag (MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata (key);
		return value != null ? value : "";
	}
}
