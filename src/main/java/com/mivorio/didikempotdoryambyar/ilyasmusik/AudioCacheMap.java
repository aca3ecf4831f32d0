/*
 * Keeps the download state, progress and file name of each track URI in a concurrent map and saves
 * it with Java serialization as a plain HashMap. The setters create a record on first use through
 * track. They change it only when the value differs, and then notify statusListener. Reads of a
 * missing key fall back to CacheItem.empty() and create no record.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache's records, one CacheItem for each track URI (the key). Each record names its file in
 * the cache directory. AudioCacheSaver writes the records to a cache file and AudioCacheLoader
 * reads them back. Every change to a record is told to statusListener.
 */
public class AudioCacheMap {
	/**
	 * Stands for "no map"; it is never filled.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * The directory of the cached files, set by AudioCacheService when it is created.
	 */
	static String directory = "";

	// Worker threads (the screens' sync pass, the saver) read the records while the main thread
	// changes them.
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	/**
	 * Hears how deleting a record's previous file went; null means nobody listens.
	 */
	DeleteListener deleteListener;
	/**
	 * Set from outside; gets the key and state after each change, on the thread that made the
	 * change.
	 */
	CacheObserver.StatusListener statusListener;

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public String getDirectory() {
		return directory;
	}

	/**
	 * A new file name in the cache directory for the key: the name the URI suggests behind a time
	 * stamp, so a fresh download never lands on an older or partial file.
	 */
	public String generatePath(String key) {
		// Base 36 keeps the prefix short: for example a clock value of 46656 ms gives the prefix
		// 1000. URLUtil.guessFileName picks the rest of the name from the URI.
		return Long.toString(System.currentTimeMillis(), 36) + "_" + URLUtil.guessFileName(key, null, null);
	}

	/**
	 * The full path of a key's file. A name that is no key is taken as a file name in the cache
	 * directory, as the screens pass a record's localPath.
	 */
	public String getLocalPath(String key) {
		CacheItem item = this.find(key);
		String name = item != null ? item.localPath : key;
		// A record whose localPath is null or empty has no file, so callers get "" and not the
		// directory itself.
		if (name == null || name.length() == 0) {
			return "";
		}
		return new File(directory, name).getPath();
	}

	public boolean isTracked(String key) {
		return this.find(key) != null;
	}

	public boolean isCached(String key) {
		CacheItem item = this.find(key);
		return item != null && item.available;
	}

	public CacheItem getItem(String key) {
		CacheItem item = this.find(key);
		// Never returns null: an untracked key yields CacheItem.empty() and no record is created.
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getState(String key) {
		return this.getItem(key).state;
	}

	public void setState(String key, CacheItem.CacheState state) {
		// Creates the record when needed, so setting a value on an unknown key starts tracking it;
		// an equal value sends no notification.
		CacheItem item = this.track(key);
		if (item != null && item.state != state) {
			item.state = state;
			this.changed(key, item);
		}
	}

	public void setAvailable(String key, boolean available) {
		CacheItem item = this.track(key);
		if (item != null && item.available != available) {
			item.available = available;
			this.changed(key, item);
		}
	}

	public void setProgress(String key, int progress) {
		CacheItem item = this.track(key);
		if (item != null && item.progress != progress) {
			item.progress = progress;
			this.changed(key, item);
		}
	}

	/**
	 * Names the key's file. A file the record named before is deleted, and deleteListener hears
	 * how that went.
	 */
	public void setPath(final String key, String path) {
		CacheItem item = this.track(key);
		// path must not be null. An equal name does nothing, so the file is not deleted.
		if (item != null && !path.equals(item.localPath)) {
			// Resolved before localPath is replaced, so it names the previous file; a fresh record
			// with no name gives "" and nothing is deleted.
			final String oldPath = this.getLocalPath(key);
			if (oldPath.length() > 0 && new File(oldPath).exists()) {
				// The deletion runs on an AsyncTask and reports later, so by the time
				// deleteListener hears the outcome, the record already names the new file.
				new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
					@Override
					public final void onDeleted(boolean success) {
						if (AudioCacheMap.this.deleteListener != null) {
							AudioCacheMap.this.deleteListener.onDeleteResult(key, oldPath, success);
						}
					}
				}).execute(oldPath);
			}
			item.localPath = path;
			this.changed(key, item);
		}
	}

	/**
	 * Takes in the other map's records. Where both hold the key, the other's record wins unless
	 * only this one has its file available.
	 */
	public void mergeFrom(AudioCacheMap other) {
		// For example, if this map holds key k available and the other holds k not available, this
		// map keeps its record; in every other overlap the other's record replaces it. Records are
		// taken over as the same objects, and no listener is told.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			CacheItem ours = this.items.get(entry.getKey());
			if (ours == null || !ours.available || entry.getValue().available) {
				this.items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@SuppressWarnings("unchecked")
	void read(File file) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			// putAll adds to what the map already holds, with the file's records replacing those
			// that have equal keys. ConcurrentHashMap rejects a null key or value, so such an
			// entry makes the read throw.
			this.items.putAll((Map<String, CacheItem>) in.readObject());
		}
	}

	void write(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			// Copied into a HashMap first, so the file holds a snapshot of a plain map type while
			// other threads go on changing the records.
			out.writeObject(new HashMap<String, CacheItem>(this.items));
		}
	}

	private CacheItem find(String key) {
		// ConcurrentHashMap.get throws on null, so a null key is answered here as untracked.
		return key != null ? this.items.get(key) : null;
	}

	/**
	 * The key's record, made when the key has none. Null and empty keys get none.
	 */
	private CacheItem track(String key) {
		// ConcurrentHashMap can't hold a null key, and an empty key is refused as well, so every
		// setter ignores both without a word.
		if (key == null || key.length() == 0) {
			return null;
		}
		CacheItem item = this.items.get(key);
		if (item == null) {
			item = new CacheItem();
			this.items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		if (this.statusListener != null) {
			// Only the state is passed, even when the progress, path or availability changed.
			this.statusListener.onStatusChanged(key, item.state);
		}
	}

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}
}
