package com.mivorio.dev698216.app750107;

/**
 * Told on the main thread when a tag task ends. trackInfo is null when the file could not be read.
 */
interface TrackInfoListener
{
	void onTrackInfo (TrackInfo trackInfo);
}
