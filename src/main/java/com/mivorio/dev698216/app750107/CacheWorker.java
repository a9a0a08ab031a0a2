package com.mivorio.dev698216.app750107;

/**
 * The cache operations AudioCacheService offers on its current map, keyed by the track uri.
 */
public interface CacheWorker
{
	void selectFile (String filename);
	
	boolean queueDownload (String key);
	
	void setStatus (String key, CacheItem.CacheState state);
	
	void updateProgress (String key, int percent);
	
	void setDownloaded (String key, boolean completed);
	
	boolean isCached (String key);
	
	boolean hasItem (String key);
	
	CacheItem getCacheItem (String key);
	
	String getCachedPath (String key);
}
