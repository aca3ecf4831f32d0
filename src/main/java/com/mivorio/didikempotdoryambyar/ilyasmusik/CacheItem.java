/*
 * A serializable record for each track that holds a cache state, an availability flag, a file name
 * and a playback position. A new record starts as NONE, unavailable, with an empty path and
 * position 0.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import java.io.Serializable;

/**
 * The cache's record of one track: what the cache and the player are doing with it, whether its
 * downloaded file is there to play, and that file's name in the cache directory.
 */
public class CacheItem implements Serializable {
	/**
	 * Fixed, so records serialized earlier can still be read while the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public CacheState state = CacheState.NONE;
	public boolean available;
	public String localPath = "";
	/**
	 * The remembered playback position, which a rewind sets back to 0.
	 */
	int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}
}
