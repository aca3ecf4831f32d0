/*
 * Reads the stored playback mode from private shared preferences, and nothing here writes it.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings kept in shared preferences.
 */
public final class PodcastPreferences {
	private static final String PREFS_NAME = "com.mivorio.didikempotdoryambyar.ilyasmusik.PodcastPreferences";
	private static final String KEY_PLAYBACK_MODE = "PlaybackMode";

	private PodcastPreferences() {
	}

	/**
	 * A missing or unknown stored name gives STREAM.
	 */
	public static PlaybackMode getPlaybackMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String name = prefs.getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
		// Matching by name instead of calling valueOf means an unknown stored name falls through
		// to STREAM rather than throwing IllegalArgumentException.
		for (PlaybackMode mode : PlaybackMode.values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return PlaybackMode.STREAM;
	}
}
