/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever. The resulting
 * AudioItem, or null when the URL cannot be opened, goes to the listener on the main thread.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class UrlInfoTask extends AudioInfoTask<String, AudioItem> {

	private final Listener listener;

	public UrlInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// Unreachable, or not a file the retriever can read.
			release(retriever);
			return null;
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		listener.onInfoReady(info);
	}
}
