/*
 * Each load request runs on the IntentService's single worker thread, one after another. The
 * result name is appended to BROADCAST_PREFIX to form the answer's action, which is sent through
 * the local broadcast manager.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the cache file named by EXTRA_FILENAME from the app's files into a new AudioCacheMap and
 * registers that map with AudioCacheService under the file's name. It answers LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR, each carrying the request's extras, so a MERGE_AND_DELETE
 * request comes back marked as one.
 */
public class AudioCacheLoader extends IntentService {
	public static final String EXTRA_FILENAME = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.MERGE_AND_DELETE";
	public static final String BROADCAST_PREFIX = "com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.";

	/**
	 * Set when the service is destroyed, so a load still running answers CANCELLED.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		File file = this.getFileStreamPath(filename);
		// A missing file skips the read, so FILE_NOT_FOUND goes out with no map registered.
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			AudioCacheMap map = new AudioCacheMap(null);
			try {
				map.read(file);
				result = "LOADED";
			} catch (Exception e) {
				e.printStackTrace();
				result = "ERROR";
			}
			// Checked after the read, so a service destroyed mid-load registers nothing even when
			// the read succeeded.
			if (this.cancelled) {
				result = "CANCELLED";
			} else if (result.equals("LOADED")) {
				AudioCacheService.registerCacheMap(filename, map);
			}
		}
		Intent answer = new Intent(BROADCAST_PREFIX + result);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras are copied, so the receiver can match the answer to its request
		// by file name.
		answer.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}
}
