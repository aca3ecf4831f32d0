/*
 * Base for background tag lookups. A subclass sets a MediaMetadataRetriever's source in
 * doInBackground and returns readTags, which builds an AudioItem from the tags and always releases
 * the retriever.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info lookups. Each runs once in the background and hands its result to its
 * listener on the main thread; a cancelled lookup hands on nothing.
 */
public abstract class AudioInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public interface Listener {
		/**
		 * info holds the tags found (title, artist, album, year; null where a tag is missing), or
		 * is null when the source could not be read.
		 */
		void onInfoReady(AudioItem info);
	}

	/**
	 * Reads the tags of the source the retriever was set to, then releases the retriever.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever) {
		try {
			// Only title, artist, album and year are filled. uri and description are null, and the
			// null track type makes AudioItem pick ASSET, because fromString gets no type and no
			// file.
			return new AudioItem(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), null, null,
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), null);
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
