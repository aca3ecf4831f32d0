/*
 * Deletes files on a background thread and reports on the main thread whether every one was
 * deleted.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the callback whether every one went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public AsyncFileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= goes on after a failure, so every path is tried and one false makes the result
			// false; a call with no paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleted(success);
	}

	public interface DeleteCallback {
		void onDeleted(boolean success);
	}
}
