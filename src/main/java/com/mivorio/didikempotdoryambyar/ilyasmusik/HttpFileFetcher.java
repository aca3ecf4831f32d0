/*
 * Downloads one URL to a file. It opens the connection, rejects non-2xx statuses and unwanted MIME
 * types, and reports the length. It then copies the body in chunks of the listener's size, and the
 * listener decides after each chunk whether to go on. The finally block disconnects the connection
 * on every path, including thrown errors.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file with an HTTP GET, for FileDownloader.
 */
public final class HttpFileFetcher {
	/**
	 * Sends fromUri's body to out, reading it in buffers of the listener's buffer size and telling
	 * the listener the bytes written after each one. The fetch stops early when the listener
	 * answers true. An error status or a MIME type listed as unacceptable fails with an
	 * IOException before out is touched.
	 */
	public static void fetch(String fromUri, File out, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			connection.setRequestMethod("GET");
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int status = connection.getResponseCode();
			// Integer division keeps only the hundreds digit, so 200 and 206 pass while 304 or 404
			// throw.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			// "text/html; charset=utf-8" is compared as "text/html".
			String mimeType = connection.getContentType();
			if (mimeType != null && unacceptableMimeTypes != null) {
				mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
				}
			}
			// An unknown length counts as 0, which the listener shows as no progress bar.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			byte[] buffer = new byte[listener.getBufferSize()];
			long written = 0;
			try (InputStream in = connection.getInputStream(); OutputStream os = new FileOutputStream(out)) {
				int filled;
				// A short chunk means the stream has ended, and that ends the loop. With a
				// 4096-byte buffer and a 10000-byte body, the listener hears 4096, 8192 and 10000;
				// a body that is an exact multiple adds a final empty chunk that repeats the same
				// total.
				do {
					filled = 0;
					int count;
					// Keeps reading until the buffer is full, because one read may return fewer
					// bytes; only the end of the stream leaves it partly filled.
					while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
						filled += count;
					}
					os.write(buffer, 0, filled);
					written += filled;
				} while (!listener.onProgress(written) && filled == buffer.length);
			}
		} finally {
			connection.disconnect();
		}
	}

	public interface DownloadListener {
		int getBufferSize();

		/**
		 * @return true to stop the fetch.
		 */
		boolean onProgress(long bytesCompleted);

		void setTotalBytes(long totalBytes);
	}
}
