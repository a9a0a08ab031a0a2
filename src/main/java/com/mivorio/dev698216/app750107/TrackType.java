package com.mivorio.dev698216.app750107;

/**
 * The kind of a track ({@link AudioItem#type}). The screens' track type arrays name these
 * constants; any other text reads as FILE.
 */
public enum TrackType
{
	// A finite audio file, in the assets or on a server
	FILE,
	// An endless live stream: no download, no ringtone, stream statistics as track info
	LIVE_STREAM;
	
	public boolean isLiveStream ()
	{
		return this == LIVE_STREAM;
	}
	
	// The type of a track type array entry
	static TrackType fromName (String name)
	{
		return LIVE_STREAM.name ().equals (name) ? LIVE_STREAM : FILE;
	}
}
