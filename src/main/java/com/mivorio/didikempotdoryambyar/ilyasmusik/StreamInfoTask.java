/*
 * Makes one HTTP request per execution in the background and reports on the main thread.
 * doInBackground stores the stream URL and, on failure, an error code in fields that onPostExecute
 * or onCancelled read afterwards, so each task serves one URL.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's figures from the 7.html page at the root of its server. Executed with the
 * stream's URL. A failure is told through onError with the stream's URL and a code, then
 * onStreamInfo gets StreamInfo.empty(); a cancelled lookup only gets ERROR_CANCELLED.
 */
public class StreamInfoTask extends AudioInfoTask<String, StreamInfo> {

	public interface Listener {
		void onStreamInfo(StreamInfo info);

		default void onError(String url, int code) {
		}
	}

	/**
	 * The server answered, but not with a page of figures.
	 */
	public static final int ERROR_BAD_PAGE = -1;
	/**
	 * The lookup was cancelled; this says nothing about the stream.
	 */
	public static final int ERROR_CANCELLED = -2;
	/**
	 * The server could not be reached or the page not read.
	 */
	public static final int ERROR_CONNECTION = -3;

	private final Listener listener;
	private String url;
	private int error;

	public StreamInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			// The server hands the page only to browsers; anything else gets the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				StreamInfo info = StreamInfo.parse(read(connection.getInputStream()));
				if (info != null) {
					return info;
				}
			}
			// Reached on any status other than 200, and on a page that parse rejects.
			error = ERROR_BAD_PAGE;
		} catch (IOException e) {
			error = ERROR_CONNECTION;
		} finally {
			if (connection != null) {
				// Runs on every path, so the connection is always released.
				connection.disconnect();
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				page.write(buffer, 0, count);
			}
			// Decoding once, after the whole page is read, keeps a multi-byte character that is
			// split between two reads whole.
			return page.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info) {
		if (info == null) {
			// For the same failure, onError always comes before onStreamInfo.
			listener.onError(url, error);
			info = StreamInfo.empty();
		}
		listener.onStreamInfo(info);
	}

	@Override
	protected void onCancelled(StreamInfo info) {
		listener.onError(url, ERROR_CANCELLED);
	}
}
