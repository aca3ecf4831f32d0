/*
 * Runs every test once for each screen class from screens(). Each run opens the screen on a
 * playlist file saved by open() and works its row menus through TrackInfoJobsTest's entry() and
 * choose(). Downloads come from the local Server, so the cache's status broadcasts, the bytes on
 * disk and the saved cache file can be checked against Server.BODY. Each test instance gets a new
 * host, AudioCacheService and server. stopServer() releases any request held under /slow before
 * stopping the server, so no handler is left waiting.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import static com.mivorio.didikempotdoryambyar.ilyasmusik.TrackInfoJobsTest.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The cache jobs of each screen's row menu, and the old cache file each screen merges on binding. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * The {0} pattern names each run after its screen class, so a failure shows which screen it
     * came from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{Audio602584.class}, {Audio602586.class}});
    }

    /**
     * This is the cache file the service treats as current. Each screen's old file is named from
     * the screen's simple name plus "_cache.dat" instead.
     */
    static final String CACHE_FILE = "audio_cache.dat";
    private final Class<? extends Activity> screenClass;
    private final Server server = new Server();
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    public CacheJobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsARemoteRowIntoTheCache() throws Exception {
        String uri = server.url("/song.mp3");
        // open() has already asserted that row 0 carries this URI, so the row entries below act on
        // it.
        Activity screen = open(host, screenClass, uri).get();
        // The receiver is registered before the menu choice, so the first QUEUED broadcast is not
        // missed.
        List<String> states = statesOf(uri);
        assertNotNull(entry(screen, 0, R.string.audio_context_menu_download_and_play));
        choose(screen, entry(screen, 0, R.string.audio_context_menu_download));
        host.run();
        // Repeated broadcasts of one state count once, so any number of DOWNLOADING updates still
        // gives this three-item list.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertArrayEquals(Server.BODY, Files.readAllBytes(new File(cache.getLocalPath(uri)).toPath()));
        // The file is read back into a separate map, which shows the result was written to disk
        // and is not only held in the service.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(host.app.getFileStreamPath(CACHE_FILE));
        assertTrue(saved.isCached(uri));
        // Once the row is cached, its menu swaps "download" for "delete download".
        assertNull(entry(screen, 0, R.string.audio_context_menu_download));
        assertNotNull(entry(screen, 0, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void downloadsAndPlaysTheCachedFile() throws Exception {
        String uri = server.url("/song.mp3");
        Activity screen = open(host, screenClass, uri).get();
        choose(screen, entry(screen, 0, R.string.audio_context_menu_download_and_play));
        host.run();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // The private player field is read by reflection. Its data source must be the cached local
        // path rather than the remote URI.
        MediaPlayer player = ReflectionHelpers.getField(audio, "player");
        assertEquals(DataSource.toDataSource(cache.getLocalPath(uri)), shadowOf(player).getDataSource());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        // A /slow path sends half the body and then waits on the server's release latch, holding
        // the download in the middle.
        String uri = server.url("/slow/song.mp3");
        Activity screen = open(host, screenClass, uri).get();
        choose(screen, entry(screen, 0, R.string.audio_context_menu_download));
        // The downloader is left running while the screen cancels, as on a device.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // This passes the next intent the application was asked to start, as start id 1.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waiting for halfSent ensures the cancel below arrives while the body is only half sent.
        assertTrue(server.halfSent.await(10, SECONDS));
        // Running the main looper delivers the downloader's broadcasts to the cache, which puts
        // the item in DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(uri).state);
        choose(screen, entry(screen, 0, R.string.audio_context_menu_cancel_download));
        // The cancel intent goes to the same downloader instance as start id 2, while its first
        // request is still blocked.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Releasing the server lets the held request return. Draining the service's own looper,
        // read by reflection from mServiceLooper, then runs the cancel through to its end.
        server.release.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        // onDestroy followed by host.run() delivers the last broadcasts. The item must end
        // CANCELLED and uncached, and its row must offer download again.
        downloader.onDestroy();
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertNotNull(entry(screen, 0, R.string.audio_context_menu_download));
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        String uri = server.url("/song.mp3");
        Activity screen = open(host, screenClass, uri).get();
        // The download goes straight through the service, so only the deletion is done through the
        // row menu.
        cache.download(uri);
        host.run();
        File file = new File(cache.getLocalPath(uri));
        assertTrue(file.exists());
        choose(screen, entry(screen, 0, R.string.audio_context_menu_delete_download));
        host.run();
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // After deletion the item returns to READY rather than keeping its old state, and the row
        // offers download again.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertNotNull(entry(screen, 0, R.string.audio_context_menu_download));
    }

    @Test
    public void rowMenuPlaysPausesRewindsAndStopsItsRow() {
        // No playlist file is saved here, so the screen shows its own list and row 1 is one of its
        // tracks.
        Activity screen = host.launch(screenClass, new Intent()).get();
        AudioService audio = host.service(AudioService.class);
        choose(screen, entry(screen, 1, R.string.audio_context_menu_play));
        host.run();
        // Half a second of play makes the position non-zero before the pause, so the rewind below
        // has something to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(audio.isPlaying());
        // Row 0 is not playing, so it still offers play: each row's menu follows its own track.
        assertNotNull(entry(screen, 0, R.string.audio_context_menu_play));
        choose(screen, entry(screen, 1, R.string.audio_context_menu_pause));
        host.run();
        assertTrue(audio.isPaused());
        // A position above 0 after pausing shows that pause kept the position. Rewind then brings
        // it to exactly 0.
        assertTrue(audio.getCurrentPosition() > 0);
        choose(screen, entry(screen, 1, R.string.audio_context_menu_rewind));
        host.run();
        assertEquals(0, audio.getCurrentPosition());
        choose(screen, entry(screen, 1, R.string.audio_context_menu_stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertNotNull(entry(screen, 1, R.string.audio_context_menu_play));
    }

    @Test
    public void oldCacheFileIsMergedIntoTheCurrentOneAndDeleted() throws Exception {
        // The current file holds new.mp3 and the screen's old file holds old.mp3. Both files are
        // written before launch, so the screen finds them when it binds.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setAvailable("http://example.org/new.mp3", true);
        current.write(host.app.getFileStreamPath(CACHE_FILE));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setAvailable("http://example.org/old.mp3", true);
        File oldFile = host.app.getFileStreamPath(screenClass.getSimpleName() + "_cache.dat");
        old.write(oldFile);
        host.launch(screenClass, new Intent());
        assertTrue(cache.isCached("http://example.org/new.mp3"));
        assertTrue(cache.isCached("http://example.org/old.mp3"));
        assertFalse(oldFile.exists());
        // The service's map must be the same object that the static getCacheMap holds for
        // CACHE_FILE, not a copy.
        assertSame(AudioCacheService.getCacheMap(CACHE_FILE), cache.cacheMap);
    }

    /** Saves the screen's playlist file with these remote tracks and opens the screen on it. */
    static <T extends Activity> ActivityController<T> open(AndroidHost host, Class<T> screen, String... uris)
            throws IOException {
        // The playlist id and className are both the screen's full class name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen.getName(), "Remote");
        builder.className = screen.getName();
        // Every track is typed "remote", and the URI is passed for each of the first three track
        // arrays.
        String[] types = new String[uris.length];
        Arrays.fill(types, "remote");
        builder.addTracks(uris, uris, uris, types);
        // The file is saved as "<SimpleName>_playlist.json" in app storage, and the screen is
        // launched afterwards.
        new Playlist.PlaylistFile(builder.build()).save(host.app, screen.getSimpleName() + "_playlist.json");
        ActivityController<T> controller = host.launch(screen, new Intent());
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // This checks that the screen loaded the saved file rather than its own list.
        assertEquals(uris[0], ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).uri);
        return controller;
    }

    /** The states the cache broadcasts for the key from now on, each once in a row. */
    private List<String> statesOf(String key) {
        // The receiver stays registered for the rest of the test, so the returned list keeps
        // growing as broadcasts arrive.
        List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.STATUS");
                // Only broadcasts for this key are kept, and a state is appended only if it
                // differs from the last one; for example DOWNLOADING, DOWNLOADING, DOWNLOADED
                // gives [DOWNLOADING, DOWNLOADED].
                if (key.equals(intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILE"))
                        && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                    states.add(state);
                }
            }
        }, filter);
        return states;
    }

    /**
     * An HTTP server on 127.0.0.1: BODY as audio/mpeg, as text/html for a .html path, 404 under
     * /missing; under /slow it sends half the body and waits for release.
     */
    static final class Server {
        /**
         * BODY is 3000 bytes with each byte set to (byte) i, so values wrap every 256; for example
         * BODY[300] is 44. A file that is shifted or cut short fails the array comparison.
         */
        static final byte[] BODY = new byte[3000];
        /**
         * Both latches fire only once. After release has been counted down, later /slow requests
         * no longer wait.
         */
        final CountDownLatch halfSent = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        /**
         * Counts every request, including 404 replies, so tests can prove the cache made no fetch.
         */
        final AtomicInteger requests = new AtomicInteger();
        /**
         * Holds the Accept header of the most recent request. It is volatile because the server
         * thread writes it and the test thread reads it.
         */
        volatile String accept;
        private final HttpServer http;

        static {
            for (int i = 0; i < BODY.length; i++) {
                BODY[i] = (byte) i;
            }
        }

        Server() {
            try {
                // Port 0 lets the system choose a free port, and url() reads that port back.
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            http.createContext("/", exchange -> {
                requests.incrementAndGet();
                accept = exchange.getRequestHeaders().getFirst("Accept");
                String path = exchange.getRequestURI().getPath();
                if (path.startsWith("/missing")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().add("Content-Type",
                        path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared first, so a client that is cut off between the two
                // halves sees a short body.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first write sends 3000 / 2 = 1500 bytes. The second sends 3000 - 1500 =
                    // 1500, and it would take the extra byte for an odd length.
                    out.write(BODY, 0, BODY.length / 2);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        halfSent.countDown();
                        // The wait is capped at 10 seconds, after which the rest of the body is
                        // sent anyway.
                        release.await(10, SECONDS);
                    }
                    out.write(BODY, BODY.length / 2, BODY.length - BODY.length / 2);
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so an interrupt while waiting is
                    // wrapped in one.
                    throw new IOException(e);
                }
            });
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        void stop() {
            // Counting down release before stop(0) lets a held /slow handler finish, since stop(0)
            // does not wait for running exchanges.
            release.countDown();
            http.stop(0);
        }
    }
}
