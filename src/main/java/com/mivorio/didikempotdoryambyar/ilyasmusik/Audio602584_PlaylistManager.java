/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and keeps the
 * current playlist in a static field that other components read through getLoadedPlaylist. A LOAD
 * intent reads a playlist file into that field. A later EXPAND intent rebuilds it with tracks from
 * string-array resources and can save it afterwards. SAVE writes whatever the field holds. Each
 * step records its status in SharedPreferences, which readStatus and the is* helpers read. Results
 * go out as local broadcasts. CANCEL is handled in onStartCommand so that it reaches a task that
 * is already running.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602584_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
	 * Nothing resets it, so LOAD and EXPAND intents handled later by the same instance end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the current load task and is also reassigned to the save task by savePlaylist, so
	 * cancel logic can reach either one.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static so the playlist outlives each service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader holds the save task, so it is not marked cancelled on destroy
		// and a save in progress is left to finish.
		if( status != PlaylistManagerStatus.SAVING &&
				this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		if( this.expander != null && (this.expander.isPending() || this.expander.isRunning()) )
			this.expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if( intent == null )
			return;
		final String action = intent.getAction();

		if ( ACTION_LOAD.equals(action) ) {

			setStatus(PlaylistManagerStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default is one day; createLoadIntent passes 0 instead, which turns off the
			// staleness check in loadPlaylist.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

			if( filename == null || "".equals(filename) ) {
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist loadedPl = loadPlaylist(filename, maxAge);
			// A CANCEL can reach the flag, the loader or the expander, so all three are checked
			// once loading returns.
			if ( this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled()) ) {

				setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if( loadedPl != null )
			{
				if( loadedPl != null )
				{
					final Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// The playlist is stored before the broadcast is sent, so receivers calling
					// getLoadedPlaylist already see it.
					setLoadedPlaylist(loadedPl);

					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPl.id);

					broadcastManager.sendBroadcast(broadcast);
				}
				return;
			}

			// ...otherwise the loading failed
			final Intent broadcast = new Intent();

			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);

			// Carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or ERROR_LOADING,
			// so receivers can tell the failures apart.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);

			broadcastManager.sendBroadcast(broadcast);
		}
		else if ( ACTION_EXPAND.equals(action) ) {

			setStatus(PlaylistManagerStatus.EXPANDING);

			// Expansion works on the result of an earlier LOAD or setLoadedPlaylist; with neither,
			// it fails at once.
			final Playlist loadedPl = Audio602584_PlaylistManager.loadedPlaylist;

			if( loadedPl == null )
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// All four resource IDs are required, since each is passed to getStringArray unchecked
			// and the arrays go to addTracks together.
			final int fileResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename makes the first test true, so saving then depends only on the
			// extra, and savePlaylist rejects the null name with ERROR_SAVING.
			final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPl = null;

			if( this.cancelled )
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPl.id);
				return;
			}
			else if( loadedPl != null )
			{
				final Resources res = this.getResources();
				if( res != null )
				{
					// The builder starts from the loaded playlist's id and name; the copies below
					// keep its other metadata in the expanded result.
					this.expander = new Playlist.PlaylistBuilder(loadedPl.id, loadedPl.name);
					if( this.expander != null )
					{
						String[] files = res.getStringArray(fileResID);
						String[] titles = res.getStringArray(titleResID);
						String[] descriptions = res.getStringArray(descResID);
						String[] trackTypes = res.getStringArray(trackTypesResID);

						this.expander.author = loadedPl.author;
						this.expander.artwork = loadedPl.artwork;
						this.expander.category = loadedPl.category;
						this.expander.description = loadedPl.description;
						this.expander.folder = loadedPl.folder;
						this.expander.className = loadedPl.className;

						expandedPl = this.expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// A CANCEL can call expander.cancel() while build() runs, so the result is discarded
			// in that case.
			if( (this.expander != null && this.expander.isCancelled()) )
			{
				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPl.id);
				return;
			}

			if( expandedPl != null )
			{
				setStatus(PlaylistManagerStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPl);

				if( expandedPl != null )
				{
					final Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Replacing the stored playlist means a later SAVE intent writes the expanded
					// version.
					setLoadedPlaylist(expandedPl);

					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPl.id);

					broadcastManager.sendBroadcast(broadcast);
				}

				if( shouldSave )
				{
					// Sends its own SAVED or ERROR broadcast after the EXPANDED one, changing the
					// status from EXPANDED to SAVED or ERROR_SAVING.
					savePlaylist(expandedPl, filename);
				}
			}
			else
			{
				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
				broadcastError(null, loadedPl.id);
			}
		}
		else if ( ACTION_SAVE.equals(action) ) {
			setStatus(PlaylistManagerStatus.SAVING);
			// Saves the shared static playlist, whichever LOAD or EXPAND last set it.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if ( ACTION_CANCEL.equals(action) ) {
			// Disposed already by onStartCommand()
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can stop
	 * the task the worker thread is running now. The CANCEL intent itself is still queued but does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		final String action = intent != null ? intent.getAction() : null;

		// Cancel
		if( action != null && ACTION_CANCEL.equals(action) ) {

			this.cancelled = true;

			if( this.loader != null )
				this.loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;

			if( this.expander != null )
				this.expander.cancel();

			// Stopping triggers onDestroy, which cancels any task still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns null on every failure path and records why in the status; only a fresh, complete
	 * load reaches toPlaylist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPl = null;

		if( (this.loader = new Playlist.PlaylistFile()) != null )
		{
			try
			{
				// Time is taken before loading, so the load's own duration does not add to the
				// file's age.
				final long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if( this.loader.hasFailed() )
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				if( this.loader.isCancelled() || this.loader.hasFailed() )
					return null;

				final long ageMilliSecs = now - this.loader.timestamp;

				// Example: maxAge 86400000, timestamp 1000, now 90000000 gives an age of 89999000,
				// within the limit; now 86402000 gives 86401000, which is STALE. A timestamp later
				// than now gives a negative age, which is also STALE.
				if( maxAge > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAge) ) {
					setStatus(PlaylistManagerStatus.STALE);
					return null;
				}
				
				loadedPl = this.loader.toPlaylist(this);
				setStatus(PlaylistManagerStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPl);
			}
			catch( final FileNotFoundException fnfex )
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch( final IOException ioex )
			{
				// FileNotFoundException is an IOException, so it must be caught first to report
				// NOT_FOUND and not ERROR_LOADING.
				ioex.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}

		return loadedPl;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. On success it
	 * broadcasts SAVED with the filename; on an IOException it broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if( playlist != null && filename != null && "".equals(filename) == false )
		{
			setStatus(PlaylistManagerStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if( this.loader != null )
			{
				try
				{
					this.loader.save(this, filename);
					setStatus(PlaylistManagerStatus.SAVED);

					final Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
				catch( IOException ex )
				{
					ex.printStackTrace();
					setStatus(PlaylistManagerStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	/**
	 * Writes with commit(), which is synchronous, so readStatus in any component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus)
	{
		this.status = newStatus;

		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if( prefs != null )
		{
			final SharedPreferences.Editor prefEditor = prefs.edit();
			if( prefEditor != null )
			{
				prefEditor.putString(SETTING_STATUS, newStatus.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		final Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if( filename != null )
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if( playlistID != null )	
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcastManager.sendBroadcast(broadcast);
	}

	public Audio602584_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio602584_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String playlistFileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602584_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist()
	{
		return Audio602584_PlaylistManager.loadedPlaylist;
	}

	static void setLoadedPlaylist(final Playlist loadedPlaylist)
	{
		Audio602584_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static public String getPrefix()
	{
		// Action and broadcast names are built from this prefix; the extra keys use their own
		// literal prefix.
		return "com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager.";
	}

	static PlaylistManagerStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

		final SharedPreferences prefs = ctxWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// Only setStatus writes this key, always with an enum name, so valueOf gets a known
		// constant; before the first write the result is UNKNOWN.
		if( prefs != null && prefs.contains(SETTING_STATUS) ) 
			status = PlaylistManagerStatus.valueOf(
					prefs.getString(SETTING_STATUS, PlaylistManagerStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		final PlaylistManagerStatus status = readStatus(ctxWrapper);
		// Expansion counts as loading, since the playlist is being rebuilt.
		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxWrapper)
	{
		final PlaylistManagerStatus status = readStatus(ctxWrapper);
		// Expansion also counts as saving, since it may end with a save.
		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}

	static private final String SETTING_STATUS = "STATUS";

	static private final String SHARED_PREFS_NAME = "com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602584.PlaylistManager";

	/**
	 * 24 × 60 × 60 × 1000 milliseconds, i.e. one day.
	 */
	static final long DEFAULT_MAX_AGE = 86400000;

	static public final String ACTION_LOAD = getPrefix() + "action.LOAD";
	static public final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	static public final String ACTION_SAVE = getPrefix() + "action.SAVE";
	static public final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	static public final String EXTRA_FILENAME = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILENAME";
	static public final String EXTRA_PLAYLIST_ID = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.PLAYLIST_ID";
	static public final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static public final String EXTRA_FILES_RES_ID = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.FILES_RES_ID";
	static public final String EXTRA_TITLES_RES_ID = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.TITLES_RES_ID";
	static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static public final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static public final String EXTRA_STATUS = "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.extra.STATUS";

	static public final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	static public final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

}
