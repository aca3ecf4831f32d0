/*
 * Sends FileDownloader the start intents AudioCacheService would send: a source URI and a
 * destination path, plus optional extras. It records every broadcast the downloader makes. heard()
 * reduces each action to its last dot-separated segment, such as DOWNLOADED, for order checks.
 * Tests that must act mid-download build the service by hand, call onStartCommand themselves, and
 * drain its worker looper, which fixes the order of request, cancel and release. listen() gives
 * each test a new host, output file and receiver.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** FileDownloader's requests, as AudioCacheService sends them, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final CacheJobsTest.Server server = new CacheJobsTest.Server();
    /**
     * Whole intents are kept so tests can read extras such as the error message or the byte count.
     */
    private final List<Intent> heard = new ArrayList<>();
    private AndroidHost host;
    private File out;

    @Before
    public void listen() {
        host = new AndroidHost();
        out = new File(host.app.getFilesDir(), "song.mp3");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers all five actions, so heard shows them in the order they were sent.
        for (String action : new String[]{FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void keepsAnExistingFileWithOverwriteOff() throws Exception {
        Files.write(out.toPath(), "old".getBytes());
        // With overwrite off and the file already present, DOWNLOADED is sent without any request
        // (count 0) and the old content stays.
        host.app.startService(request("/song.mp3").putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADED"), heard());
        assertEquals("old", new String(Files.readAllBytes(out.toPath())));
        assertEquals(0, server.requests.get());
    }

    @Test
    public void reportsARefusedMimeTypeOrAMissingFileAsAnError() {
        // The .html path is served as text/html, which this list refuses, and /missing returns
        // 404. Each request gives DOWNLOADING then ERROR; the messages name the type and the
        // status, and no file is created.
        ArrayList<String> refused = new ArrayList<>(Arrays.asList("text/html"));
        host.app.startService(request("/page.html")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused));
        host.app.startService(request("/missing.mp3"));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), heard());
        assertTrue(heard.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertTrue(heard.get(3).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(out.exists());
    }

    @Test
    public void ignoresACancelOlderThanTheRequest() throws Exception {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The request carries timestamp 200 and the cancel carries 100. An older cancel is
        // ignored, so the download completes. The Accept header extra is passed on to the server.
        downloader.onStartCommand(request("/slow/song.mp3").putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L)
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*"), 0, 1);
        assertTrue(server.halfSent.await(10, SECONDS));
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow/song.mp3"))
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 100L), 0, 2);
        server.release.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), heard());
        // A single PROGRESS broadcast reports the full 3000 bytes of BODY.
        assertEquals(CacheJobsTest.Server.BODY.length,
                heard.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertArrayEquals(CacheJobsTest.Server.BODY, Files.readAllBytes(out.toPath()));
        assertEquals("audio/*", server.accept);
    }

    @Test
    public void refusesARequestOrCancelWithoutExtras() {
        // A cancel with no URI and a request with no extras together produce a single ERROR
        // broadcast, which carries the invalid-parameters string.
        host.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        host.app.startService(new Intent(host.app, FileDownloader.class));
        host.run();
        assertEquals(Arrays.asList("ERROR"), heard());
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                heard.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelEndsTheRunningDownloadOnceAndTheNextOneStillRuns() throws Exception {
        File next = new File(host.app.getFilesDir(), "next.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(request("/slow/song.mp3"), 0, 1);
        // The second request waits behind the slow one and writes to its own file.
        downloader.onStartCommand(request("/next.mp3").putExtra(FileDownloader.EXTRA_TO_PATH, next.getPath()), 0, 2);
        assertTrue(server.halfSent.await(10, SECONDS));
        // The cancel names the slow URI while that request is half sent. It arrives as start id 3,
        // after both requests.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/slow/song.mp3")), 0, 3);
        // Stopping the service here would drop the request that waits.
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        server.release.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel ends only the slow request. The waiting request then runs in full and writes
        // the whole body.
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), heard());
        assertArrayEquals(CacheJobsTest.Server.BODY, Files.readAllBytes(next.toPath()));
    }

    private Intent request(String path) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, out.getPath());
    }

    private List<String> heard() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            // Keeps the text after the last dot; for example, an action ending in ".DOWNLOADED"
            // becomes "DOWNLOADED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }
}
