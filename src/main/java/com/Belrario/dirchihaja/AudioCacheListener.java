package com.Belrario.dirchihaja;

/**
 * Implemented by AudioCacheService; its users follow the cache's items through ItemListener.
 */
public interface AudioCacheListener {
	interface ItemListener {
		void onStatusChanged(String fileName, CacheItem.CacheStatus status);
	}
}
