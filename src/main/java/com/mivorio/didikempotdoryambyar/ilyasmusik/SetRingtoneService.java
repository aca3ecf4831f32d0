/*
 * Work runs on the IntentService's worker thread, one intent at a time. onHandleIntent takes the
 * track, its asset folder and the sound type from the extras. setSound picks the public folder,
 * lets open choose where the bytes come from and copies them into a file named like the track. It
 * then replaces the media store row for that file and sets it as the default. Every intent ends in
 * exactly one broadcast, and a missing track, any IOException or SecurityException, or a failed
 * insert all give ERROR.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: the track (bundled, cached
 * or remote) is copied to the shared folder for that kind of sound, added to the media store and
 * set as the default. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "com.mivorio.didikempotdoryambyar.ilyasmusik.SetRingtoneService.";

	public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM",
			EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER",
			EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET",
			ERROR = PREFIX + "ERROR";

	/**
	 * The cache file both playlist screens make current in AudioCacheService.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			// The && keeps a missing track from reaching setSound, so it simply counts as a
			// failure.
			set = item != null && setSound(item, folder, type);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set ? RINGTONE_SET : ERROR));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// The file takes the last path segment of the track's URI, for example "song.mp3" from
		// "audio/song.mp3". With no segment, nothing is copied.
		String name = Uri.parse(item.uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			return false;
		}
		// Any type other than alarm or notification, such as TYPE_ALL, lands in the Ringtones
		// folder.
		File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		// The result is not checked: a folder that cannot be made shows up as an IOException when
		// the file is opened for writing.
		directory.mkdirs();
		File file = new File(directory, name);
		copy(open(item, folder), file);

		// A row left from an earlier copy to the same path is replaced.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// Guessed from the file extension, and it can be null for an extension the guesser does
		// not know.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Only the flag matching the type is true, so the file is listed only under that kind of
		// sound.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = getContentResolver().insert(table, values);
		if (uri == null) {
			return false;
		}
		// Writing a system default can throw SecurityException when the app may not change
		// settings, and onHandleIntent turns that into ERROR.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * A bundled track is read from the playlist's asset folder, a remote one from its cached copy
	 * where the cache holds one, else from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the asset root: folder "songs" and uri "a.mp3" open
			// "songs/a.mp3", while a null or empty folder opens the uri alone.
			return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
		}
		// With a null map there is no cache to consult, and the track is read from its URL.
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cacheMap != null && cacheMap.isCached(item.uri)) {
			File cached = new File(cacheMap.getLocalPath(item.uri));
			// The map may name a file that is gone, so the file's existence is checked before
			// opening it.
			if (cached.exists()) {
				return new FileInputStream(cached);
			}
		}
		return new URL(item.uri).openStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		// The nested finally blocks close the input even when the output file cannot be created,
		// and close the output even when a read or write fails.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
