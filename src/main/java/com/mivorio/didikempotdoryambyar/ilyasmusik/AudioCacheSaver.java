/*
 * Saves one in-memory cache map to disk on the IntentService worker thread, handling requests one
 * at a time in order of arrival. The map is looked up in AudioCacheService's registry when the
 * request is handled, so whatever it holds then is written. Each answer is a local broadcast whose
 * action is BROADCAST_PREFIX plus the result.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to the app file of that
 * name. It answers SAVED, CANCELLED or ERROR with the file name. AudioCacheService starts it as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME";
	public static final String BROADCAST_PREFIX = "com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started through startForegroundService must call startForeground at once. The
		// channel is the one AudioCacheService makes.
		this.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sdcard).setContentTitle(this.getString(R.string.audio_manager_notification_channel)).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// A file name with no registered map gives ERROR without touching the file.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this.getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This overrides SAVED too: a destroyed service answers CANCELLED even when the file was
		// written.
		if (this.cancelled) {
			result = "CANCELLED";
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}
}
