package com.mivorio.dev698216.app750107;

/**
 * One reading of a stream server's status page: listener counts, bitrate, whether the stream is
 * on air and the song playing now.
 */
final class TrackMetadata
{
	private static final	TrackMetadata	EMPTY	= new TrackMetadata ("");

	// status is not 0 while the stream is on air
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;
	private final	String	songTitle;

	TrackMetadata (String songTitle)
	{
		this.songTitle = songTitle != null ? songTitle : "";
	}

	// The song playing now, "" when there is none
	String getSongTitle ()
	{
		return songTitle;
	}

	// The one shared "no data" reading; callers compare with it by reference
	static TrackMetadata empty ()
	{
		return EMPTY;
	}
}
