/*
 * Android service that keeps a map of cached audio items for the current cache file and drives
 * helper services that download, load, save and update, reacting to their local broadcasts through
 * four inner receivers. Requests arrive as bound calls or as onStartCommand actions. downloadAudio
 * sends a FileDownloader job, counts it in activeCount and keeps the service in the foreground
 * until results bring the count back to zero. A static registry hands maps between instances and
 * helpers by cache-file name. Each map status change stamps lastChangeTime, and saveIfChanged
 * saves only when that is newer than lastSaveTime.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio download cache and coordinates the downloader,
 * loader, saver and updater services through local broadcasts.
 */
public class AudioCacheService extends Service
implements CacheObserver {
    /**
     * Static registry of maps keyed by cache-file name, shared across service instances and
     * created on the first registerCacheMap call. startSaver registers a map here before starting
     * the saver, and the loader receiver looks loaded maps up here by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver is registered in onCreate only while its field is null, and is unregistered
     * and nulled in onDestroy, so an instance registers it once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Map for currentFile that every query and status update goes through. switchCache and the
     * merge branch of the loader receiver replace it, and onDestroy sets it to null.
     */
    AudioCacheMap cacheMap;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. All outgoing broadcasts and receiver registrations go through it, so
     * anything that broadcasts needs onCreate to have run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Millisecond timestamps. lastChangeTime is set on each map status change and after a load or
     * merge; lastSaveTime is set only when the saver confirms the file in savingFile. hasChanges
     * compares the two.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * Names of the cache files whose save or load is in flight, empty when none. startSaver and
     * requestLoad skip a second request for the same name, and the receivers ignore results for
     * any other name.
     */
    private String savingFile;
    private String loadingFile;
    /**
     * A load waiting for the running save to end. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and requestLoad clears it when it starts that same file.
     */
    private String pendingFile = "";
    /**
     * Cache file that cacheMap belongs to; empty until setCurrent first runs.
     */
    private String currentFile = "";
    /**
     * Keys of downloads in flight for this instance. Each receiver sets the set back to null when
     * the last key is removed, so readers check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. Each decrement clamps at zero, and
     * reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeCount;

    /**
     * Forwards to the current map. Calls made before a map exists or after onDestroy are dropped.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Same forwarding as setProgress. A state change fires the map's status listener, which stamps
     * lastChangeTime and broadcasts STATUS_CHANGE.
     */
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Null or empty keys are ignored, and a null map removes the entry. For example,
     * registerCacheMap("a", m) followed by registerCacheMap("a", null) leaves nothing under "a".
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is stored under the key. switchCache reads null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }

    /**
     * Saves the current map under currentFile only when a status change is newer than the last
     * confirmed save. It runs whenever the download count drops to zero, and from onDestroy.
     */
    private void saveIfChanged() {
        if (this.hasChanges()) {
            this.startSaver(currentFile, cacheMap);
        }
    }

    /**
     * apply writes to disk asynchronously, while loadAndMerge reads the flag back through the same
     * preferences.
     */
    private static void markNotFound(Context context, String filename) {
        // Sets the flag after a file has been merged and deleted, or was reported missing during a
        // merge, so that file is not merged again. Null or empty names are ignored.
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Allows one save per name at a time: a request for the name held in savingFile is skipped
     * until the saver receiver clears it. The map is registered under the name before the start so
     * it can be found by that name. savingFile is set first so the saver's result broadcast can be
     * matched.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        Intent intent;
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, map);
            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME", filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes newFile current. If a map is registered for it, this service's listeners are
     * reattached and, when carryOver is set, mergeFrom is called on it with the outgoing map
     * before it is adopted. Otherwise an empty registered map is installed and the loader is asked
     * to fill it. Either way currentFile becomes newFile, which the loader receiver needs in order
     * to accept the LOADED result.
     */
    private void switchCache(String newFile, boolean carryOver) {
        AudioCacheMap loaded = AudioCacheService.getCacheMap(newFile);
        if (loaded == null) {
            // Not loaded yet: start with an empty map and load it from storage.
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusListener = this.mapStatusListener;
            AudioCacheService.registerCacheMap(newFile, this.cacheMap);
            // In this branch carryOver has no effect: the previous map is replaced by the empty
            // one, not merged.
            this.requestLoad(newFile);
        } else {
            loaded.deleteListener = this.deleteListener;
            loaded.statusListener = this.mapStatusListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already current.
            if (carryOver && this.cacheMap != null && loaded != this.cacheMap) {
                loaded.mergeFrom(this.cacheMap);
            }
            this.cacheMap = loaded;
        }
        this.currentFile = newFile;
    }

    /**
     * True when a status change came after the last confirmed save. For example, a change at 2000
     * ms and a save at 1500 ms gives true. Both fields start at 0, so nothing counts as changed
     * before the first status change.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once, lazily, and reused by downloadAudio and the progress handler, which change only
     * its text and progress bar. setOnlyAlertOnce stops repeated notify calls from alerting again,
     * and setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under key, whatever file that map belongs to. SAVE_CACHE may pass a
     * name other than currentFile.
     */
    private void saveCache(String key) {
        this.startSaver(key, this.cacheMap);
    }

    /**
     * Creates the set lazily. Adding a key that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Sends the ERROR broadcast with an empty FILE and no message. It is used for load, save and
     * download failures that carry no details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless that file is already loading. loadingFile is set
     * before the start so the loader receiver can match the result. Null or empty names are
     * ignored, which covers SAVE_CACHE or LOAD_CACHE with no name and no current file.
     */
    final void requestLoad(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);
            // Once the waiting file's load has started here, the saver receiver must not start it
            // a second time.
            if (filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }

    public final void setAvailable(String key, boolean available) {
        if (this.cacheMap != null) {
            this.cacheMap.setAvailable(key, available);
        }
    }

    /**
     * Announces a finished download, with FROM_URI holding the source key and TO_PATH the cached
     * file path.
     */
    final void broadcastDownloaded(String sourcePath, String cachedAt) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", sourcePath);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH", cachedAt);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the key is already pending, is already cached with its file on disk, or is
     * queued now. Returns false when there is no map, the key is empty, or caching is disabled.
     * overwrite only skips the cached check; the job is always sent with OVERWRITE false.
     */
    public final boolean downloadAudio(final String key, boolean overwrite, boolean autoplay, PendingIntent onReady) {
        if (this.isPending(key)) {
            return true;
        }
        if (this.cacheMap != null && key != null && key.length() > 0) {
            // An entry counts as cached only if its file still exists. Otherwise the key falls
            // through and is downloaded again to a freshly generated path.
            if (!overwrite && this.cacheMap.isCached(key)) {
                String cachedPath = this.cacheMap.getLocalPath(key);
                File cachedFile = new File(cachedPath);
                if (cachedFile.exists()) {
                    this.cacheMap.setState(key, CacheItem.CacheState.READY);
                    Intent alreadyIntent = new Intent();
                    alreadyIntent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", key);
                    alreadyIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH", cachedPath);
                    this.broadcastManager.sendBroadcast(alreadyIntent);
                    return true;
                }
            }
            // When caching is disabled, nothing is queued and the item's state is left unchanged.
            if (CacheSettings.isEnabled()) {
                this.cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // Creates the cache directory before a path inside it is handed to the downloader.
                new File(this.cacheMap.getDirectory()).mkdirs();
                // generatePath picks the target and setPath stores it on the item. getLocalPath
                // then returns the full path that is sent as TO_PATH.
                String newPath = this.cacheMap.generatePath(key);
                this.cacheMap.setPath(key, newPath);
                String toPath = this.cacheMap.getLocalPath(key);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", key);
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH", toPath);
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", autoplay);
                // AUDIO_CACHE_FILENAME ties the job to the current cache file. The downloader
                // receiver compares it with currentFile to decide whether a later result belongs
                // to this map.
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TIMESTAMP", System.currentTimeMillis());
                if (onReady != null) {
                    downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY_INTENT", onReady);
                }
                downloadIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.OVERWRITE", false);
                // Lists text/html as an unacceptable response type, so the downloader is told to
                // reject HTML responses for this audio key.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                // Each download started is counted, and the service promoted to foreground, until
                // its result comes back.
                Notification notification = this.getNotificationBuilder().setContentText("").build();
                ++this.activeCount;
                // Each download calls startForeground with the same id, which replaces the
                // notification instead of adding a new one.
                this.startForeground(R.id.audio_download_notification, notification);
                this.startService(downloadIntent);
                // The key is marked pending last; another call for it then returns true at the top
                // without queuing again.
                this.addPending(key);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Sent after a cached file is removed, with the key and the path the file had.
     */
    final void broadcastDeleted(String sourcePath, String cachedAt) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", sourcePath);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH", cachedAt);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges another cache file into the current map, and fileName must not be null. The merge is
     * skipped when markNotFound has flagged the file or it is the current file. The loader is
     * started with MERGE_AND_DELETE, and the loader receiver performs the merge and deletes the
     * file when LOADED comes back.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            // Missing preferences count as not flagged.
            boolean notFound = prefs != null ? prefs.getBoolean("notfound_" + fileName, false) : false;

            if (!notFound && !fileName.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    /**
     * Announces that filename was loaded or merged into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast that carries both the message and the file or key it concerns.
     */
    final void broadcastErrorMessage(String fileName, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILE", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches to cache file key, which must not be null; asking for the current name does
     * nothing. If a file is already current, its map is re-registered and saved under that name,
     * and the new file is adopted without merging. If no file was current yet, the initial map is
     * carried into a registered map for key. With no map at all, the method simply switches.
     */
    public final void setCurrent(String key) {
        if (key.length() > 0) {
            if (this.cacheMap != null) {
                if (key.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    // Registering first means a later setCurrent back to this name finds the map
                    // in the registry instead of loading it again.
                    AudioCacheService.registerCacheMap(this.currentFile, this.cacheMap);
                    this.saveCache(this.currentFile);
                    this.switchCache(key, false);
                    return;
                }
                // First file chosen: carryOver merges the initial map only when key already has a
                // registered map; otherwise switchCache starts a load and the initial map is
                // replaced.
                this.switchCache(key, true);
            }
            else {
                this.switchCache(key, false);
            }
        }
    }

    /**
     * Announces that a load or save of filename was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true once a cached key is handled, even though a file delete runs in the background
     * and may still fail. Returns false when there is no map, the key is empty, caching is
     * disabled, or the key is not cached. A missing file only clears the entry, at once and with
     * no DELETED broadcast. An empty path returns true with no change.
     */
    public final boolean deleteCached(final String key) {
        if (this.cacheMap != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && this.cacheMap.isCached(key)) {
            final String path = this.cacheMap.getLocalPath(key);
            if (path != null && path.length() > 0) {
                File localPathFile = new File(path);
                if (localPathFile.exists()) {
                    // The map that holds the key, which outlives this service if the delete
                    // ends after onDestroy.
                    final AudioCacheMap map = this.cacheMap;
                    new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // On success the item stays tracked but becomes unavailable and READY,
                            // and DELETED is broadcast. On failure an error carrying the path is
                            // sent and the item is left as it was.
                            if (success) {
                                map.setAvailable(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so only the map is updated, synchronously.
                this.cacheMap.setAvailable(key, false);
                this.cacheMap.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Download with no overwrite, no autoplay and no callback; the result is the same as
     * downloadAudio's.
     */
    public final boolean download(String key) {
        return this.downloadAudio(key, false, false, null);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Without a map, every key reads as not tracked.
     */
    public final boolean isTracked(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isTracked(key);
        }
        return false;
    }

    /**
     * Without a map, every key reads as not cached.
     */
    public final boolean isCached(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getLocalPath(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getLocalPath(key);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The cancel is sent to FileDownloader as an
     * action, and the state change arrives later through its CANCELLED broadcast.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getState(key);
            if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
                return;
            }
            Intent intent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", key);
            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUDIO_CACHE_FILENAME", this.currentFile);
            this.startService(intent);
        }
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up broadcasting, the cache directory, the notification channel, the current map and the
     * four receivers. Nothing that broadcasts works before this has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cached files go to the app's external files, or its own files without them.
        File cacheDir = this.getExternalFilesDir("audio_cache");
        // AudioCacheMap.directory is static, so every map uses the directory chosen by the most
        // recent onCreate.
        AudioCacheMap.directory = (cacheDir != null ? cacheDir : new File(this.getFilesDir(), "audio_cache")).getPath();
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW makes no sound, and VISIBILITY_SECRET hides the notification on the
            // lock screen. The channel id must match the one used in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Replace a missing map or the shared placeholder with a fresh one.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        // The map built in the instance initializer has no status listener until this line.
        this.cacheMap.statusListener = this.mapStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Empty means no save is in flight.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Empty means no load is in flight.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null.
        String action = intent.getAction();
        // START only puts the service into the started state.
        if (action.equals("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.START")) {
            // noop
        } else if (action.equals("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.SAVE_CACHE")) {
            // Without a filename, fall back to the current cache file.
            String name = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0) {
                name = currentFile;
            }
            // Without ONLY_IF_CHANGED the save runs unconditionally. With it, the save runs only
            // when hasChanges reports a status change since the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChanges()) {
                this.saveCache(name);
            }
        } else if (action.equals("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.LOAD_CACHE")) {
            String name = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
            if ((name == null || name.length() == 0) && currentFile != null && currentFile.length() > 0) {
                name = currentFile;
            }
            this.requestLoad(name);
        } else if (!action.equals("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DOWNLOAD")) {
                this.downloadAudio(intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", false), intent.getParcelableExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.DELETE")) {
                this.deleteCached(intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save starts after the saver receiver is gone, so this instance never sees its
        // result. startSaver has registered the map under currentFile, so the map stays reachable
        // there.
        this.saveIfChanged();
        // Listeners are detached because the map can outlive this instance, in the registry or in
        // a running delete callback.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    private AudioCacheMap.DeleteListener deleteListener;
    private CacheObserver.StatusListener mapStatusListener;

    {
        // Called by the map with a key, a path and the outcome of a delete; it turns that outcome
        // into DELETED or an error broadcast.
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleteResult(String key, String path, boolean success) {
                if (success) {
                    AudioCacheService.this.broadcastDeleted(key, path);
                    return;
                }
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        };
        // Initial map, created during construction with the delete listener. onCreate attaches the
        // status listener.
        cacheMap = new AudioCacheMap(deleteListener);
        // Each status change in a map carrying this listener stamps lastChangeTime, broadcasts
        // STATUS_CHANGE with the state name and key, and then calls listener if one is set. It
        // uses broadcastManager, so it relies on onCreate having run.
        this.mapStatusListener = new CacheObserver.StatusListener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.STATUS", state.name());
                intent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILE", key);
                broadcastManager.sendBroadcast(intent);
                if (AudioCacheService.this.listener != null) {
                    AudioCacheService.this.listener.onStatusChanged(key, state);
                }
            }
        };
    }

    /**
     * Extra observer called after each STATUS_CHANGE broadcast, when assigned.
     */
    private CacheObserver.StatusListener listener;
    /**
     * Handles FileDownloader results. An event is applied to cacheMap only when the job was sent
     * for currentFile or the key is tracked in the current map. A DOWNLOADED result for another
     * file is also forwarded to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // True when the download was started for the cache file currently in use.
            String dlFilename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUDIO_CACHE_FILENAME");
            boolean ownsDownload = dlFilename != null && dlFilename.equals(currentFile);

            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI");
                // DOWNLOADING adds the key to pendingDownloads even for jobs this instance did not
                // queue. activeCount is not raised for those, and later decrements clamp at zero.
                if (fromUri != null && fromUri.length() > 0 && (ownsDownload || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (ownsDownload || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH");
                        cacheMap.setAvailable(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Fires the PendingIntent passed with the request. If it has been
                        // cancelled, the exception is ignored.
                        if (intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", false)) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Evaluated before the key leaves the pending set, because isPending would
                        // return false afterwards.
                        boolean wasOurs = ownsDownload || AudioCacheService.this.isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        // Only counted downloads lower activeCount. For example, with two queued
                        // downloads the first result leaves 1, and the second drops the count to
                        // 0, saves if changed and removes the notification.
                        if (wasOurs) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above already applied the result. For example,
                    // with current file b and the job started for a, a key tracked in b updates b
                    // above and updates a through the updater here.
                    if (!ownsDownload) {
                        // Record the download in the cache file it was started for.
                        String toPath = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH");
                        if (dlFilename != null && dlFilename.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied to the updater request, and then
                            // the cache-file name, key and path are set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUDIO_CACHE_FILENAME", dlFilename);
                            updateIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (ownsDownload || cacheMap.isTracked(fromUri))) {
                    long bytes = intent.getLongExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TO_PATH");
                    // Show only the file name part of the target path.
                    String progressPath = "";
                    if (toPath != null) {
                        progressPath = toPath;
                        // Tries a forward slash first and a backslash only if there is none. For
                        // example, "a/b/c.mp3" gives "c.mp3", while "c.mp3" stays as it is.
                        int lastSlash = toPath.lastIndexOf('/');
                        if (lastSlash < 0) {
                            lastSlash = toPath.lastIndexOf('\\');
                        }
                        if (lastSlash >= 0) {
                            progressPath = toPath.substring(lastSlash + 1);
                        }
                    }
                    // Byte counts are cast to int, with total as the maximum. Using the
                    // startForeground notification id means this updates the foreground
                    // notification itself.
                    Notification notification = getNotificationBuilder().setContentText(progressPath).setProgress((int) total, (int) bytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (ownsDownload || cacheMap.isTracked(fromUri))) {
                    // The item becomes CANCELLED, and counting ends the same way as for
                    // DOWNLOADED.
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (ownsDownload || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (ownsDownload || cacheMap.isTracked(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    // With a message, the ERROR broadcast carries it in the ERROR_MESSAGE extra;
                    // without one, broadcastError sends an empty FILE.
                    String errMsg = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE", errMsg);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // A failed job releases its count like a finished one, so the foreground is
                    // released when the last counted job fails.
                    if (ownsDownload || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Plain loads are applied only for currentFile. Loads
     * flagged MERGE_AND_DELETE come from loadAndMerge and fold another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded map into the current one, then delete its file.
                    boolean didMerge = false;
                    // The map for filename must already be in the registry under that name.
                    // Without it, nothing is merged and no LOADED broadcast goes out.
                    if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheMap loaded = AudioCacheService.getCacheMap(filename);
                        if (loaded != null) {
                            loaded.deleteListener = AudioCacheService.this.deleteListener;
                            loaded.statusListener = AudioCacheService.this.mapStatusListener;
                            if (loaded != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                // mergeFrom is called on the loaded map with the current one. The
                                // loaded map then becomes current and is re-registered under
                                // currentFile, not under filename.
                                loaded.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loaded;
                            AudioCacheService.registerCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);

                            // getFileStreamPath resolves filename inside the app's private files
                            // directory. The outcome of the delete is ignored.
                            File staleFile = AudioCacheService.this.getFileStreamPath(filename);
                            String stalePath = staleFile.getAbsolutePath();
                            if (staleFile.exists()) {
                                new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) { }
                                }).execute(stalePath);
                            }
                            // The not-found flag and the registry removal keep loadAndMerge from
                            // merging this file again.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                AudioCacheService.cacheMaps.remove(filename);
                            }
                            didMerge = true;
                        }
                    }
                    if (didMerge) {
                        // Stamping a change makes the next saveIfChanged write the merged map.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else if (filename.equals(AudioCacheService.this.currentFile)) {
                    // With carryOver, switchCache merges the current map into the map registered
                    // under filename. A LOADED result for a file that is no longer current is
                    // ignored.
                    AudioCacheService.this.switchCache(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFile)) {
                        AudioCacheService.this.pendingFile = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // loadingFile is cleared only after switchCache, so any requestLoad inside it
                    // is skipped for this same file.
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                // Results for any file other than loadingFile are ignored.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                // A file missing during a merge only sets the not-found flag, with no error
                // broadcast. A file missing on a plain load sends the generic error.
                if (intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                // Errors during a merge produce no broadcast and leave loadingFile untouched.
                if (!intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file in savingFile. Each outcome clears savingFile
     * so the next save of that name can start, and then starts any load waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    // Only a confirmed save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChanges stays as it was, so the next saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.requestLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.requestLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.requestLoad(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. SAVED fires autoplay and broadcasts DOWNLOADED. When the key is still pending
     * here, SAVED, CANCELLED and ERROR all release its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY", false)) {
                    PendingIntent pending = intent.getParcelableExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        try {
                            pending.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {
                            // ignore
                        }
                    }
                }
                // The key is still pending when the downloader receiver skipped it because it was
                // not tracked in the current map, so its count is released here instead.
                if (AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // DOWNLOADED goes out here even when the downloader receiver already sent it
                    // for this key.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.didikempotdoryambyar.ilyasmusik.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
