/*
 * Two static switches, both on by default, that are read through the getters; the package-private
 * fields let same-package code change them.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

/**
 * Whether tracks are cached at all, and whether downloads left queued are started again.
 */
public final class CacheSettings {
	static boolean enabled = true;
	static boolean autoDownload = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isAutoDownloadEnabled() {
		return autoDownload;
	}
}
