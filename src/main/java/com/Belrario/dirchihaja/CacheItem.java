package com.Belrario.dirchihaja;

/**
 * One audio cache entry. The key, a URI, is held by AudioCacheMap.
 */
public class CacheItem {
	public enum CacheStatus {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public CacheStatus status = CacheStatus.READY;
	public int sizeKB;
	/**
	 * True while the downloaded file is on disk at AudioCacheMap.getFilePath.
	 */
	public boolean hasLocalAudio;
	public String partialPath = "";

	/**
	 * Stands for an item that is not in the cache.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
