package com.mivorio.dev698216.app750107;

/**
 * One entry of the download cache: whether a complete file is cached, its name inside the cache
 * folder and its state. AudioCacheMap hands out copies.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}
	
	private static final CacheItem EMPTY = new CacheItem ();
	
	public boolean cached;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	// Resume point in percent, stored by updateProgress
	int progress;
	
	CacheItem ()
	{
	}
	
	CacheItem (CacheItem other)
	{
		cached = other.cached;
		fileName = other.fileName;
		state = other.state;
		progress = other.progress;
	}
	
	/**
	 * The shared placeholder for a missing entry.
	 */
	public static CacheItem empty ()
	{
		return EMPTY;
	}
}
