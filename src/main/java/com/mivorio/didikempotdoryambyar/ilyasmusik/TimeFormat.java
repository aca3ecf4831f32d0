/*
 * Turns milliseconds into a minutes-and-seconds string for display.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

/**
 * Formats playback times for the player bar.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Milliseconds as minutes and seconds, for example 83000 as "1:23". Zero and the -1 the player
	 * reports for an unknown time both give "0:00".
	 */
	public static String format(int millis) {
		if (millis <= 0) {
			return "0:00";
		}
		// Only whole seconds count, and minutes never roll over into hours: 999 gives "0:00" and
		// 3723000 gives "62:03".
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		seconds %= 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
