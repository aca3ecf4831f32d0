/*
 * Declares the callback that receives a record's key and its new cache state.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

/**
 * Something that follows the states of the cache's records.
 */
public interface CacheObserver {
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
