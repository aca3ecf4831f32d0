/*
 * Runs the action on the main looper every 500 ms. start posts the first tick one interval later,
 * and each tick runs the action and posts itself again while running is true. stop clears the flag
 * and removes the pending tick.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread at a fixed interval from start until stop, for example to
 * flash the time display while playback is paused.
 */
public class Blinker {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable action;
	private boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Checking the flag here drops a tick that was already being handled when stop ran.
			if (running) {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		}
	};

	public Blinker(Runnable action) {
		this.action = action;
	}

	/**
	 * Starting a running blinker does nothing, so it never runs twice per interval.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(tick, INTERVAL_MILLIS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
