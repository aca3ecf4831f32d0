/*
 * Applies one finished download to a cache map that may live only on disk. It takes the registered
 * map or reads the file, names the download, marks it available and DOWNLOADED, and writes the
 * file back. Requests run in order on the IntentService worker thread, so two updates never
 * overlap here.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in the cache file it was started for, when AudioCacheService has
 * moved on to another file. ACTION_SET_DOWNLOADED names the file (EXTRA_AUDIO_CACHE_FILENAME),
 * the track (EXTRA_KEY) and the downloaded file (EXTRA_PATH). It answers SAVED, CANCELLED or
 * ERROR with the request's extras. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.action.SET_DOWNLOADED";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PATH";
	public static final String BROADCAST_PREFIX = "com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started through startForegroundService, like AudioCacheSaver.
		this.startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sdcard).setContentTitle(this.getString(R.string.audio_manager_notification_channel)).setCategory(NotificationCompat.CATEGORY_SERVICE).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without an answer.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		String result = "SAVED";
		try {
			// The file's map while it is still in memory, else the one saved in the file.
			File file = this.getFileStreamPath(filename);
			// A registered map is changed in place, so its listeners hear the changes on this
			// worker thread.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				// A fresh map has no listeners; when the file does not exist yet, the write below
				// creates it holding just this record.
				map = new AudioCacheMap(null);
				if (file.exists()) {
					map.read(file);
				}
			}
			// The download lies in the cache directory, which the record names it in.
			map.setPath(key, new File(path).getName());
			map.setAvailable(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Written even when the map is registered, so the copy on disk holds the download at
			// once.
			map.write(file);
		} catch (Exception e) {
			e.printStackTrace();
			result = "ERROR";
		}
		if (this.cancelled) {
			result = "CANCELLED";
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}
}
