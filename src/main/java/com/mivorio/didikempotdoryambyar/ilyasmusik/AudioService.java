/*
 * Runs playback as a service that is both started and bound: intents carry play, pause, stop,
 * previous and next, and bound screens call its public methods directly. Each track gets a fresh
 * MediaPlayer that prepares asynchronously, and the state goes from Stopped to Preparing to
 * Playing or Paused. Every change of state is copied into the playlist and broadcast with the
 * player type. Resume positions are kept through the bound AudioCacheService. A PLAY for a
 * playlist the service does not hold sends the playlist's load intent, then waits until a manager
 * offers that playlist through the static callbacks.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist the screens hand it, one MediaPlayer at a time: an asset from
 * the playlist's folder, the cached copy of a remote file where the audio cache holds one, or else
 * the remote file or live stream itself. It answers the actions its getters return and tells the
 * screens what it does through local broadcasts.
 */
public class AudioService extends Service
implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Copied into Playlist.playbackState and sent by name in STATE_CHANGED broadcasts.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION_PREFIX = "com.mivorio.didikempotdoryambyar.ilyasmusik.audio.action.";

	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	static final String BROADCAST_STATE_CHANGED = "com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.mivorio.didikempotdoryambyar.ilyasmusik.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_TITLE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.STATE";
	static final String EXTRA_SEEK_POSITION = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.didikempotdoryambyar.ilyasmusik.extra.ERROR_MESSAGE";

	/**
	 * The status extra a playlist manager puts on its ERROR broadcast, read to learn which job
	 * failed.
	 */
	private static final String EXTRA_MANAGER_STATUS = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.STATUS";

	/**
	 * The running service, for the playlist managers' static calls. Set and cleared on the main
	 * thread.
	 */
	private static AudioService runningService;
	/**
	 * Made on the first offer and kept; it posts the managers' calls from worker threads to the
	 * main thread, where all the other fields are used.
	 */
	private static Handler mainHandler;

	/**
	 * The track index to play once the playlist a PLAY intent asked for has been loaded. The
	 * screens set it back to 0 and turn autoStart off whenever they hand over a playlist, so a
	 * request still waiting does not take over what they play.
	 */
	public int startIndex;
	/**
	 * Set only while a PLAY waits for a playlist; together with pendingPlaylistId it decides
	 * whether an offered playlist is taken.
	 */
	private boolean autoStart;
	private String pendingPlaylistId;
	private String pendingTitle;
	/**
	 * Registered only when the PLAY intent named a manager prefix, and unregistered when the wait
	 * ends.
	 */
	private PlaylistManagerReceiver managerReceiver;

	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	/**
	 * Whether bindService succeeded, so onDestroy unbinds only a connection that was made.
	 */
	private boolean cacheBound;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Set when a track's data source is chosen; it is true only for a source read by its uri over
	 * the network.
	 */
	private boolean streaming;
	/**
	 * Decides whether onPrepared starts the track or leaves it Paused; a pause during preparation
	 * clears it.
	 */
	private boolean playWhenPrepared;
	/**
	 * Milliseconds to seek to once the track is prepared; 0 means from the start.
	 */
	private int startPosition;
	/**
	 * Taken from any intent that carries EXTRA_PLAYER_TYPE and sent back on every state broadcast,
	 * so screens can tell which player changed.
	 */
	private int playerType;
	/**
	 * Tracks that failed one after the other. Once every track has failed, playback stops instead
	 * of going round the playlist again.
	 */
	private int failedCount;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (service instanceof LocalBinder) {
				// Any other binder leaves cacheService null, and every cache lookup then gives no
				// cached copy and position 0.
				cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cached copies and saved positions go unused until the cache connects again.
			cacheService = null;
		}
	};

	/**
	 * Called by a playlist manager, on its worker thread, with a playlist it has loaded.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		offerPlaylist(loaded);
	}

	/**
	 * Called by a playlist manager, on its worker thread, once it has expanded a playlist.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		offerPlaylist(expanded);
	}

	/**
	 * Hands the playlist to the running service on the main thread, where it serves a PLAY request
	 * that waits for it.
	 */
	private static synchronized void offerPlaylist(final Playlist offered) {
		// A null playlist is ignored. mainHandler is made on first use under the class lock, as
		// managers may call from several threads.
		if (offered == null) {
			return;
		}
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs, not when it is posted, so an offer that arrives
				// after onDestroy is dropped.
				if (runningService != null) {
					runningService.playRequestedPlaylist(offered);
				}
			}
		});
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	/**
	 * A playlist of another screen that is replaced no longer shows a track playing.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// Only the old playlist's own state is reset; the service's state and player stay as they
		// are.
		if (this.playlist != null && !this.playlist.isSamePlaylist(newPlaylist)) {
			this.playlist.playbackState = PlaybackState.Stopped;
		}
		this.playlist = newPlaylist;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * The track last started, kept after it stops; null before any.
	 */
	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/**
	 * The current track's title, or its uri when it has none.
	 */
	public String getTrackTitle() {
		if (this.currentItem == null) {
			return "";
		}
		if (this.currentItem.title != null && this.currentItem.title.length() > 0) {
			return this.currentItem.title;
		}
		return this.currentItem.uri != null ? this.currentItem.uri : "";
	}

	public PlaybackState getPlaybackState() {
		return this.state;
	}

	public boolean hasTrack() {
		// currentItem outlives a stop, so a stopped service reports no track even though
		// getCurrentItem still returns one.
		return this.currentItem != null && this.state != PlaybackState.Stopped;
	}

	public boolean isIdle() {
		return this.state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return this.state == PlaybackState.Preparing;
	}

	public boolean isPlaying() {
		return this.state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.state == PlaybackState.Paused;
	}

	/**
	 * True while the track comes over the network: a live stream, or a remote file with no cached
	 * copy.
	 */
	public boolean isStreaming() {
		return this.streaming && this.hasTrack();
	}

	private boolean isPrepared() {
		// Preparing counts as not prepared, since the MediaPlayer can give no position or duration
		// before onPrepared.
		return this.player != null && (this.state == PlaybackState.Playing || this.state == PlaybackState.Paused);
	}

	/**
	 * Milliseconds, or -1 while no track is ready.
	 */
	public int getCurrentPosition() {
		return this.isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * Milliseconds, or -1 while no track is ready or the track has no end.
	 */
	public int getDuration() {
		return this.isPrepared() ? this.player.getDuration() : -1;
	}

	/**
	 * A seek during preparation is made once the track is ready. With no track it does nothing.
	 */
	public void seekTo(int position) {
		if (this.isPrepared()) {
			// Broadcasts the requested position right away, not the position the player lands on.
			this.player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			this.broadcast(intent);
		} else if (this.state == PlaybackState.Preparing) {
			// Replaces the saved position read in playTrack; onPrepared seeks to it only when it
			// lies inside the track.
			this.startPosition = position;
		}
	}

	public Playlist.PlaybackOrder getShuffleMode() {
		// Without a playlist, the defaults are reported and setRepeatMode does nothing.
		return this.playlist != null ? this.playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
		// The cache tells where a downloaded copy of a remote track is. It is bound as the screens
		// bind it.
		Intent cacheIntent = new Intent("com.mivorio.didikempotdoryambyar.ilyasmusik.AudioCache.action.START", null, this, AudioCacheService.class);
		// bindService connects later. Until onServiceConnected runs, cacheService is null, and
		// tracks play with no cached copy or saved position.
		this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// Only overwritten when present, so actions sent without it keep the last player type.
		if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
			this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
		}
		if (ACTION_PLAY.equals(action)) {
			// -1 means no index was given, and play then picks the current track or the first.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A playlist is matched by id or by class name. A PLAY without a playlist id plays
			// from whatever playlist is held.
			if (playlistId != null && !this.holdsPlaylist(playlistId)) {
				this.requestPlaylist(intent, playlistId, index);
			} else {
				this.play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			this.pause();
		} else if (ACTION_STOP.equals(action)) {
			this.stop();
			// The service ends only once no screen is still bound to it.
			this.stopSelf();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// previous and advance move the playlist's index themselves; the service plays only
			// when they report a move.
			if (this.playlist != null && this.playlist.previous()) {
				this.playTrack(this.playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (this.playlist != null && this.playlist.advance(Playlist.AdvanceTrigger.MANUAL)) {
				this.playTrack(this.playlist.getCurrentIndex());
			}
		}
		// A START action only keeps the service running.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		this.stop();
		// Unregisters any manager receiver, so it does not outlive the service.
		this.stopWaitingForPlaylist();
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		this.cacheService = null;
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	private boolean holdsPlaylist(String playlistId) {
		return this.playlist != null && (playlistId.equals(this.playlist.id) || playlistId.equals(this.playlist.className));
	}

	/**
	 * Plays the track at index. The track that is already playing or preparing goes on, and a
	 * paused one resumes. An index outside the playlist means its current track, or the first.
	 */
	private void play(int index) {
		if (this.playlist == null || this.playlist.size() == 0) {
			return;
		}
		if (!this.playlist.isValidIndex(index)) {
			// For example, in a three-track playlist at current index 2, play(-1) and play(5) both
			// play index 2; when the current index is itself invalid, index 0 plays.
			index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
		}
		// Compared by uri, type and title rather than by index, so the same track at another
		// position counts as already loaded.
		if (this.player != null && AudioItem.isSame(this.currentItem, this.playlist.getItem(index))) {
			this.playlist.setCurrentIndex(index);
			if (this.state == PlaybackState.Paused) {
				this.player.start();
				this.setState(PlaybackState.Playing);
				return;
			}
			if (this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing) {
				// Asking again for a preparing track undoes a pause made during preparation; for a
				// playing track it changes nothing.
				this.playWhenPrepared = true;
				return;
			}
		}
		// A released player or a different track starts afresh, and the count of failures in a row
		// starts again.
		this.failedCount = 0;
		this.playTrack(index);
	}

	private void pause() {
		if (this.state == PlaybackState.Playing && this.player != null) {
			this.player.pause();
			// Kept so that the next start of this track resumes here.
			this.saveProgress(this.player.getCurrentPosition());
			this.setState(PlaybackState.Paused);
		} else if (this.state == PlaybackState.Preparing) {
			// The player goes on preparing, and onPrepared then leaves it Paused.
			this.playWhenPrepared = false;
		}
	}

	/**
	 * The position reached is kept, so the track starts there the next time it plays.
	 */
	private void stop() {
		if (this.isPrepared()) {
			this.saveProgress(this.player.getCurrentPosition());
		}
		this.releasePlayer();
		// Only a real change is broadcast, so repeated stops send nothing.
		if (this.state != PlaybackState.Stopped) {
			this.setState(PlaybackState.Stopped);
			this.broadcastNowPlayingText("");
		}
	}

	private void releasePlayer() {
		if (this.player != null) {
			// The field is cleared, so the mp != player checks ignore anything still coming from
			// the old player.
			this.player.reset();
			this.player.release();
			this.player = null;
		}
	}

	/**
	 * Starts the track at index from its start, or from where it was left. The track playing now,
	 * played again, starts from its start.
	 */
	private void playTrack(int index) {
		AudioItem item = this.playlist.getItem(index);
		if (item == null) {
			return;
		}
		if (this.isPrepared()) {
			// Read before releasePlayer, after which no position can be read; playing the same
			// track again saves 0, so getSavedProgress below returns 0.
			this.saveProgress(AudioItem.isSame(item, this.currentItem) ? 0 : this.player.getCurrentPosition());
		}
		this.releasePlayer();
		this.playlist.setCurrentIndex(index);
		this.currentItem = item;
		// Sent before preparation, so screens move their selection even when the source then
		// fails.
		this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		boolean live = item.trackType != null && item.trackType.isLiveStream();
		// Live streams have no position to resume, so they always start at 0, and saveProgress
		// never stores a position for them.
		this.startPosition = live ? 0 : this.getSavedProgress(item.uri);
		this.playWhenPrepared = true;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		try {
			// Looked up for every track that is not live, but used only for non-asset items, as
			// the branches below try assets first.
			String cachedPath = live ? null : this.getCachedPath(item.uri);
			if (item.isAsset()) {
				AssetFileDescriptor descriptor = this.getAssets().openFd(this.getAssetPath(item));
				try {
					this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				} finally {
					// Closed whether or not setDataSource succeeded.
					descriptor.close();
				}
				this.streaming = false;
			} else if (cachedPath != null) {
				this.player.setDataSource(cachedPath);
				this.streaming = false;
			} else {
				this.player.setDataSource(item.uri);
				this.streaming = true;
			}
			this.setState(PlaybackState.Preparing);
			this.broadcastNowPlayingText(this.getTrackTitle());
			this.player.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			// Any failure to set the source counts as a failed track, which may go on to the next
			// track through playTrack; failedCount, compared with the playlist size, limits how
			// far this goes.
			this.onTrackFailed();
		}
	}

	/**
	 * Asset paths are relative to the playlist folder; with no folder the uri is the path.
	 */
	private String getAssetPath(AudioItem item) {
		String folder = this.playlist.folder;
		if (folder != null && folder.length() > 0) {
			// For example, folder "rock" and uri "a.mp3" give the asset path "rock/a.mp3".
			return folder + "/" + item.uri;
		}
		return item.uri;
	}

	/**
	 * The path of the cache's copy of a remote track, or null when the cache holds none.
	 */
	private String getCachedPath(String uri) {
		// Null when the cache is not bound, caching is off in CacheSettings, or the record is not
		// marked cached, so the track streams instead.
		if (this.cacheService != null && CacheSettings.isEnabled() && this.cacheService.isCached(uri)) {
			String path = this.cacheService.getLocalPath(uri);
			// The file itself is checked too, because a record can still say cached after its file
			// is gone.
			if (path != null && path.length() > 0 && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private int getSavedProgress(String uri) {
		// An untracked track, or an unbound cache, gives a start at 0.
		if (this.cacheService != null && this.cacheService.isTracked(uri)) {
			return this.cacheService.getItem(uri).progress;
		}
		return 0;
	}

	private void saveProgress(int position) {
		if (this.cacheService != null && this.currentItem != null && this.currentItem.uri != null
				&& !(this.currentItem.trackType != null && this.currentItem.trackType.isLiveStream())) {
			this.cacheService.setProgress(this.currentItem.uri, Math.max(position, 0));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores a callback from a player that has already been replaced or released.
		if (mp != this.player) {
			return;
		}
		// A track that prepares breaks the run of failures.
		this.failedCount = 0;
		// For example, a saved position of 30000 ms in a 20000 ms track is ignored and the track
		// starts at 0.
		if (this.startPosition > 0 && this.startPosition < mp.getDuration()) {
			mp.seekTo(this.startPosition);
		}
		this.startPosition = 0;
		if (this.playWhenPrepared) {
			mp.start();
			this.setState(PlaybackState.Playing);
		} else {
			this.setState(PlaybackState.Paused);
		}
	}

	/**
	 * The playlist decides what follows under its repeat mode and order; when nothing does,
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != this.player) {
			return;
		}
		// A track that ends is saved at 0, so it starts from its start next time.
		this.saveProgress(0);
		// Released first, so neither the next track nor stop saves over the position just set
		// back to 0.
		this.releasePlayer();
		// COMPLETED lets the playlist apply its repeat mode; a false result stops playback and
		// asks the service to end.
		if (this.playlist != null && this.playlist.advance(Playlist.AdvanceTrigger.COMPLETED)) {
			this.playTrack(this.playlist.getCurrentIndex());
		} else {
			this.stop();
			this.stopSelf();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == this.player) {
			this.onTrackFailed();
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Tells the screens which track could not be played and moves on as the playlist says. When
	 * playback stops, the message goes after the Stopped state, which clears the title.
	 */
	private void onTrackFailed() {
		// Built before playTrack replaces currentItem, so it names the track that failed.
		String message = this.getString(R.string.unable_to_play, this.getTrackTitle());
		this.releasePlayer();
		++this.failedCount;
		// For example, in a three-track playlist where every source fails, the third failure makes
		// failedCount 3, which is not below 3, so playback stops instead of going round again.
		if (this.playlist != null && this.failedCount < this.playlist.size()
				&& this.playlist.advance(Playlist.AdvanceTrigger.ERROR)) {
			this.broadcastError(message);
			this.playTrack(this.playlist.getCurrentIndex());
		} else {
			this.failedCount = 0;
			// Uses setState rather than stop, so no progress is saved and no empty now-playing
			// text is sent.
			this.setState(PlaybackState.Stopped);
			this.broadcastError(message);
		}
	}

	private void setState(PlaybackState newState) {
		this.state = newState;
		// Copied into the current playlist, which setPlaylist sets back to Stopped when it is
		// replaced.
		if (this.playlist != null) {
			this.playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
		this.broadcast(intent);
	}

	private void broadcastNowPlayingText(String text) {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		this.broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		this.broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the default category, so a receiver's filter must list
		// CATEGORY_DEFAULT to match it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the playlist's manager to load it, and waits for the playlist to play the track. A
	 * manager that can't load it is heard through the broadcasts its action prefix names.
	 */
	private void requestPlaylist(Intent intent, String playlistId, int index) {
		// Any earlier wait is dropped first, so only the latest PLAY request is served.
		this.stopWaitingForPlaylist();
		this.pendingPlaylistId = playlistId;
		this.pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		this.startIndex = index;
		this.autoStart = true;

		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null && prefix.length() > 0) {
			// For example, prefix "x.manager." listens for
			// "x.manager.broadcast.PLAYLIST_NOT_LOADED" and "x.manager.broadcast.ERROR".
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.managerReceiver = new PlaylistManagerReceiver();
			this.broadcastManager.registerReceiver(this.managerReceiver, filter);
		}

		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null) {
			// Without a load intent nothing can deliver the playlist, so the wait ends at once
			// with an error.
			this.onPlaylistNotLoaded();
			return;
		}
		try {
			// The playlist arrives later through onPlaylistLoaded or onPlaylistExpanded, posted to
			// the main thread.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			this.onPlaylistNotLoaded();
		}
	}

	private boolean isWaitingForPlaylist() {
		return this.autoStart && this.pendingPlaylistId != null;
	}

	private void playRequestedPlaylist(Playlist offered) {
		// An offer for another playlist, or one in which startIndex is out of range, is ignored
		// and the wait goes on.
		if (this.isWaitingForPlaylist()
				&& (this.pendingPlaylistId.equals(offered.id) || this.pendingPlaylistId.equals(offered.className))
				&& offered.isValidIndex(this.startIndex)) {
			int index = this.startIndex;
			// Read before stopWaitingForPlaylist, which sets startIndex back to 0.
			this.stopWaitingForPlaylist();
			this.setPlaylist(offered);
			this.failedCount = 0;
			this.playTrack(index);
		}
	}

	private void onPlaylistNotLoaded() {
		// Read before the wait is cleared, which nulls the title.
		String title = this.pendingTitle != null ? this.pendingTitle : "";
		this.stopWaitingForPlaylist();
		this.broadcastError(this.getString(R.string.unable_to_play, title));
	}

	private void stopWaitingForPlaylist() {
		if (this.managerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.managerReceiver);
			this.managerReceiver = null;
		}
		this.pendingPlaylistId = null;
		this.pendingTitle = null;
		this.startIndex = 0;
		this.autoStart = false;
	}

	/**
	 * Hears a manager that could not load the playlist a PLAY intent waits for.
	 */
	private class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast that comes after the wait has ended or been replaced is ignored.
			if (!AudioService.this.isWaitingForPlaylist()) {
				return;
			}
			String action = intent.getAction();
			if (action != null && action.endsWith("broadcast.ERROR")) {
				// Only a failed or cancelled load ends the wait; the manager's other errors are
				// about its other jobs.
				String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
				if (!PlaylistManagerStatus.ERROR_LOADING.name().equals(status)
						&& !PlaylistManagerStatus.CANCELLED_LOADING.name().equals(status)) {
					return;
				}
			}
			// PLAYLIST_NOT_LOADED always ends the wait.
			AudioService.this.onPlaylistNotLoaded();
		}
	}
}
