/*
 * Calls AudioCacheService directly, using the Server from CacheJobsTest, to pin down when the
 * cache fetches, which cache file records a finished job, and how saving and a screen restart
 * change its map. Each test names a current file with setCurrent before any download, and it
 * checks results only after host.run() has let the queued work finish.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules of AudioCacheService and the screens' sync pass that the cache jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private final CacheJobsTest.Server server = new CacheJobsTest.Server();
    private final AndroidHost host = new AndroidHost();
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fetchesOnlyWhatTheCacheLacks() {
        String uri = server.url("/song.mp3");
        cache.setCurrent(CacheJobsTest.CACHE_FILE);
        cache.download(uri);
        host.run();
        // A second download of a cached URI makes no request: the count stays 1 and the state is
        // READY.
        cache.download(uri);
        host.run();
        assertEquals(1, server.requests.get());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        // Deleting the file outside the cache makes the next download fetch again, so the count
        // becomes 2.
        assertTrue(new File(cache.getLocalPath(uri)).delete());
        cache.download(uri);
        host.run();
        assertEquals(2, server.requests.get());
        assertTrue(cache.isCached(uri));
        // The download notification goes with the last download.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteEndingAfterTheServiceIsGoneIsRecorded() {
        String uri = server.url("/song.mp3");
        cache.setCurrent(CacheJobsTest.CACHE_FILE);
        cache.download(uri);
        host.run();
        File file = new File(cache.getLocalPath(uri));
        // deleteCached returns true while the deletion is still pending. onDestroy runs before
        // host.run(), yet the static map for CACHE_FILE still records the outcome.
        assertTrue(cache.deleteCached(uri));
        cache.onDestroy();
        host.run();
        assertFalse(file.exists());
        assertFalse(AudioCacheService.getCacheMap(CacheJobsTest.CACHE_FILE).isCached(uri));
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        String uri = server.url("/song.mp3");
        cache.setCurrent("a.dat");
        cache.download(uri);
        // The current file switches before the download finishes. The result must land in a.dat,
        // read back here from disk, and not in the current map.
        cache.setCurrent("b.dat");
        host.run();
        assertFalse(cache.isCached(uri));
        AudioCacheMap a = new AudioCacheMap(null);
        a.read(host.app.getFileStreamPath("a.dat"));
        assertTrue(a.isCached(uri));
        assertTrue(new File(a.getLocalPath(uri)).exists());
    }

    @Test
    public void savedCacheFileIsLoadedBack() {
        cache.setCurrent(CacheJobsTest.CACHE_FILE);
        cache.setAvailable("http://example.org/a.mp3", true);
        // The SAVE_CACHE action writes the map. A fresh host and service read it back only once
        // next.run() has run, so the first isCached check is false.
        host.app.startService(new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.SAVE_CACHE",
                null, host.app, AudioCacheService.class));
        host.run();
        AndroidHost next = new AndroidHost();
        AudioCacheService fresh = next.service(AudioCacheService.class);
        fresh.setCurrent(CacheJobsTest.CACHE_FILE);
        assertFalse(fresh.isCached("http://example.org/a.mp3"));
        next.run();
        assertTrue(fresh.isCached("http://example.org/a.mp3"));
    }

    @Test
    public void restartedScreenSyncsTheCacheWithItsFiles() throws Exception {
        String gone = server.url("/gone.mp3");
        String queued = server.url("/queued.mp3");
        AudioCacheMap left = new AudioCacheMap(null);
        left.setPath(gone, "gone.mp3");
        left.setAvailable(gone, true);
        // gone has a path and is marked available, but no file exists for it. queued has only a
        // QUEUED state.
        left.setState(queued, CacheItem.CacheState.QUEUED);
        left.write(host.app.getFileStreamPath(CacheJobsTest.CACHE_FILE));
        ActivityController<Audio602584> screen = CacheJobsTest.open(host, Audio602584.class, gone, queued);
        assertTrue(cache.isCached(gone));
        // Stopping and restarting the screen runs its sync pass. gone is dropped because its file
        // is absent, and queued ends cached because the server serves it.
        screen.pause().stop();
        screen.restart().resume();
        host.run();
        assertFalse(cache.isCached(gone));
        assertTrue(cache.isCached(queued));
    }
}
