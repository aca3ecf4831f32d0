/*
 * Looks up the title, artist, album and year of a bundled track in the background and gives them,
 * or null when the track can't be read, to the listener on the main thread; AudioInfoTask.readTags
 * reads the tags and releases the retriever.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends AudioInfoTask<AssetFileDescriptor, AudioItem> {

	private final Listener listener;

	public AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the track out of the packed asset file, and the finally
			// block closes the descriptor whether or not this succeeds.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		} catch (RuntimeException e) {
			// The retriever cannot read this file.
			release(retriever);
			return null;
		} finally {
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		listener.onInfoReady(info);
	}
}
