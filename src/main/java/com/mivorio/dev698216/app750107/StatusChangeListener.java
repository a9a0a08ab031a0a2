package com.mivorio.dev698216.app750107;

/**
 * Told by an AudioCacheMap after an entry changed. May be called on a worker thread.
 */
public interface StatusChangeListener
{
	void setStatus (String key, CacheItem.CacheState status);
}
