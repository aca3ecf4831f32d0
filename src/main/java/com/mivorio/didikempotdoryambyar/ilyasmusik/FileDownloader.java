/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras. downloadFile then resolves
 * the target file, holds a wifi lock and hands the transfer to HttpFileFetcher with a
 * ProgressReporter. Afterwards onHandleIntent sends DOWNLOADED or CANCELLED, while an IOException
 * is sent as ERROR. Cancel intents are checked on the main thread in onStartCommand, which
 * compares them with the volatile fromUri and timestamp of the running request and raises both
 * cancelled and the reporter's stopped flag. Broadcasts carry the request's own extras, so
 * receivers can tell which request one belongs to.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 * Accepts the URL of the file to download and the target path for the new file in the intent extra parameters.
 */
public class FileDownloader extends IntentService {

    /**
     * Action of a start intent that cancels the running download instead of asking for one;
     * onStartCommand decides whether it matches.
     */
    public static final String ACTION_CANCEL = "com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TOTAL_BYTES";

    /**
     * Source URI and timestamp of the request being handled. They are written on the worker thread
     * and read by onStartCommand on the main thread, which is why they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Raised by a matching cancel or by onDestroy, and cleared at the start of each request.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for every request; onStartCommand and onDestroy set its stopped flag to end the
     * transfer in progress.
     */
    ProgressReporter progressReporter;
    /**
     * Obtained in onCreate, before any intent is handled, and used by every broadcast helper
     * including the reporter's.
     */
    LocalBroadcastManager broadcastManager;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel was served in onStartCommand, and is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of the request before this one does not carry over to it.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, and onStartCommand then accepts a cancel with any
        // timestamp.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing target file is downloaded again and replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File out = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result because downloadFile may still return a
            // file after a stopped transfer. A null result means downloadFile has already
            // broadcast ERROR, so nothing more is sent.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (out != null) {
                broadcastFileDownloaded(fromUri, out, intent);
            }

        } else {
            // A missing source or target is reported as ERROR, and the fromUri in it may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a transfer that is still running when the service is torn down, so the worker does
        // not keep downloading.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {

                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // A cancel older than the running request is ignored. With a running timestamp of
                // 100, a cancel stamped 90 fails while 100 or 120 passes; 0 on either side skips
                // the check.
                final boolean timestampsValid = cancelTimestamp == 0 || this.timestamp == 0
                        || cancelTimestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running, and an empty FROM_URI never
                // matches. Any other URI must equal the running one and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampsValid)) {
                    // The running request stops at its next progress callback, and onHandleIntent
                    // reports it as CANCELLED; the requests queued after it still run.
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.stopped = true;
                    }
                }
            }
        }

        // Cancel intents are also queued, like any other request, so the service stops once its
        // queue is empty; onHandleIntent passes them over.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return The downloaded file, or {@code null} if error.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File out = new File(toPath);
        // A directory target gets a file name guessed from the URL, so a URL ending in song.mp3 is
        // saved as song.mp3 in that directory. The IllegalArgumentException thrown when no name is
        // found is not caught in this class.
        if (out.isDirectory()) {
            String suggestedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (suggestedFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            out = new File(out, suggestedFilename);
        }

        // With overwrite off, an existing file is returned untouched. onHandleIntent then reports
        // it as DOWNLOADED without any DOWNLOADING or PROGRESS broadcast.
        if (!overwrite && out.exists()) {
            return out;
        }

        // Hold a wifi lock while the download runs.
        final Context context = getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);

                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignore) {
                    ignore.printStackTrace();
                }
            }

            broadcastFileDownloading(fromUri, out.getAbsolutePath(), requestIntent);
            // Each request gets a new reporter holding its own copy of the request intent. It is
            // stored in the field before fetch starts, so a cancel arriving during the transfer
            // can reach it.
            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            HttpFileFetcher.fetch(fromUri, out, acceptHeader, unacceptableMimeTypes, progressReporter);

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), requestIntent);
            return null;

        } finally {

            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return out;
    }

    /**
     * The broadcast helpers start from the request's extras and then overwrite FROM_URI, plus
     * TO_PATH where given, so receivers see the resolved file path rather than a directory.
     */
    private void broadcastFileDownloading(final String fromUri, final String toPath, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastFileDownloaded(final String fromUri, final File file, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(final String fromUri, final String errorMsg, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Copying the whole intent's extras gives receivers the same request fields as the
            // getExtras() form used by the other helpers.
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(final String fromUri, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Listener to receive progress updates from the HTTP downloader. This listener broadcasts progress updates
     * for {@link com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader} with the given parameters. The download
     * process will be stopped if the stopped flag is set to {@code true}.
     */
    private final class ProgressReporter implements HttpFileFetcher.DownloadListener {

        /**
         * Set to {@code true} to stop the download process.
         */
        boolean stopped;
        /**
         * Stays 0 until setTotalBytes is called, and getBufferSize then falls back to 2 MiB.
         */
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressReporter(final String fromUri, final Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * For example, a total of 104857600 bytes (100 MiB) gives 5242880, which is 5 MiB. A total
         * of 10 MiB gives 524288, so the 2097152 floor is used instead.
         */
        @Override
        public final int getBufferSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        @Override
        public final boolean onProgress(final long bytesCompleted) {
            // Once stopped, no more PROGRESS broadcasts go out, and the returned flag is what
            // tells the fetcher to end the transfer.
            if (!stopped) {
                broadcastFileDownloadProgress(fromUri, bytesCompleted, totalBytes, requestIntent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }


        /**
         * Sends PROGRESS with the bytes done and the total, through the outer service's
         * broadcastManager.
         */
        private void broadcastFileDownloadProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent intent) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }

            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }

    }
}
