/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. A load reads a playlist file, rejects
 * it if it is older than a maximum age, and stores the result as the static current playlist. An
 * expand rebuilds that current playlist with tracks from four parallel string-array resources and
 * can then save it; a save writes the current playlist to a file, so both need an earlier
 * successful load or expand. Each step records a status in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers. Cancel intents
 * are handled in onStartCommand so they can flag a running loader or builder while the worker
 * thread is busy.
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

public class Audio602586_PlaylistManager extends IntentService
{	
	/**
	 * Shared by every instance and by static callers; set only when a loaded or expanded playlist
	 * is broadcast, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel the task in progress, hence volatile.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set on the main thread by a cancel intent and checked by the worker thread after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602586_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	public Audio602586_PlaylistManager()
	{
		super("Audio602586_PlaylistManager");
	}
	
	private static final String PREFS_NAME				= "com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager";
	
	private static final String EXTRA_PREFIX			= "com.mivorio.didikempotdoryambyar.ilyasmusik.PlaylistManager.";
	
	public static final String EXTRA_FILENAME 			= EXTRA_PREFIX + "extra.FILENAME",
							   EXTRA_MAX_AGE_MILLISECS 	= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
							   EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
							   EXTRA_PLAYLIST_ID 		= EXTRA_PREFIX + "extra.PLAYLIST_ID",
							   EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID",
							   EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "extra.TITLES_RES_ID",
							   EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
							   EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
							   EXTRA_STATUS 			= EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * The %s is filled by String.format below, giving one action string per broadcast kind.
	 */
	public static final String ACTION_BROADCAST			= getActionPrefix() + "broadcast.%s";
	
	static final String ACTION_CANCEL 					= getActionPrefix() + "action.CANCEL",
	     				    ACTION_LOAD 				= getActionPrefix() + "action.LOAD",
						    ACTION_EXPAND 				= getActionPrefix() + "action.EXPAND",
						    ACTION_SAVE 				= getActionPrefix() + "action.SAVE";
	
	// Actions broadcast by this class.
	static final String PLAYLIST_LOADED					= String.format( ACTION_BROADCAST, "PLAYLIST_LOADED" );
	
	static final String PLAYLIST_NOT_LOADED				= String.format( ACTION_BROADCAST, "PLAYLIST_NOT_LOADED" );
		
	static final String PLAYLIST_SAVED					= String.format( ACTION_BROADCAST, "PLAYLIST_SAVED" );
	
	static final String PLAYLIST_EXPANDED 				= String.format( ACTION_BROADCAST, "PLAYLIST_EXPANDED" );
	
	static final String ERROR							= String.format( ACTION_BROADCAST, "ERROR" );
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// IntentService can hand over a null intent, which carries no action to dispatch.
		if( intent == null )
			return;

		final String action = intent.getAction();
	
		if( ACTION_LOAD.equals(action) )
		{			
			handleLoad( intent );
		}
		else
		if( ACTION_EXPAND.equals(action) )
		{			
			handleExpand( intent );
		}
		else
		if( ACTION_SAVE.equals(action) )
		{			
			handleSave( intent );
		}
		else
		if( ACTION_CANCEL.equals(action) )
		{			
			// Cancellation is handled in onStartCommand.
		}
	}
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic. It applies only
	 * when the intent has no max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hrs
	
	private void handleLoad( Intent intent )
	{			
		setStatus( PlaylistManagerStatus.LOADING );
		
		String filename 		= intent.getStringExtra(EXTRA_FILENAME);
		long   maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );
		
		if( filename != null && !"".equals( filename )) 
	   	{
	   		Playlist list = loadPlaylist( filename, maxAgeMillisecs );
	   		
	   		// Cancellation is checked after the load ends, so a playlist that did load is still
	   		// reported as a cancelled error if a cancel arrived in the meantime.
	   		if( cancelled || 
	   			((loader != null) && loader.isCancelled()) ||
	   			((expander != null) && expander.isCancelled()) )
	   		{
	   			setStatus( PlaylistManagerStatus.CANCELLED_LOADING );
	   			broadcastError( filename, null );
	   		}
	   		else
	   		if( list != null )
	   		{	   			
	   			broadcastPlaylistLoaded(list,filename);
	   		}
	   		else
	   		{	   			
	   			// The status extra tells receivers why nothing loaded, for example STALE or
	   			// NOT_FOUND, as set inside loadPlaylist.
	   			Intent notLoaded = new Intent();
	   			
	   			notLoaded.setAction( PLAYLIST_NOT_LOADED );
	   			notLoaded.addCategory( Intent.CATEGORY_DEFAULT );
	   			notLoaded.putExtra(EXTRA_STATUS, status.name() );
	   			notLoaded.putExtra(EXTRA_FILENAME, filename );
	   			
	   			broadcaster.sendBroadcast(notLoaded);
	   		}
	   	}
		else
		{
			setStatus( PlaylistManagerStatus.ERROR_LOADING );
			broadcastError( filename, null );
		}
	}
	
	/**
	 * Lets other components read the last status written by setStatus; UNKNOWN is returned until a
	 * status has ever been stored.
	 */
	static PlaylistManagerStatus readStatus( ContextWrapper ctw )
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		
	   	SharedPreferences prefs = ctw.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);

	   	if( prefs != null && prefs.contains(getStatusKey()) )
	   	{
	   		String statusStr = prefs.getString(getStatusKey(), PlaylistManagerStatus.UNKNOWN.name() );
	   		// setStatus only ever stores enum names, so valueOf gets a name it recognizes.
	   		status = PlaylistManagerStatus.valueOf(statusStr);
	   	}
		
		return status;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale or cancelled, leaving the reason in
	 * the status.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist loadedPlaylist = null;
		
   		loader = new Playlist.PlaylistFile();
   		
   		if( loader != null )
   		{
   			PlaylistManagerStatus status = PlaylistManagerStatus.ERROR_LOADING;
   			
   			try
   			{
   				// Taken before loading, so the age is measured from when the load started.
   				long now = System.currentTimeMillis();
   				loader.load( Audio602586_PlaylistManager.this ,filename );
   				
   				if( !loader.isCancelled() && !loader.hasFailed() )
   				{
	   		   		// For example, with the 86,400,000 ms default, a file stamped 90,000,000 ms
	   		   		// before now is stale; a negative age, meaning a timestamp in the future, is
	   		   		// treated as stale too.
	   		   		long loadAge = now - loader.timestamp;
	   		   		
	   		   		// No point going on if the loaded file is stale..
	   		   		if( maxAgeMillisecs > 0 && (loadAge < 0 || loadAge > maxAgeMillisecs) )
	   		   		{
	   		   			setStatus(PlaylistManagerStatus.STALE);
	   		   			return null;
	   		   		}
   			   		
   		   			loadedPlaylist = loader.toPlaylist(Audio602586_PlaylistManager.this);
   		   				 
   		   			setStatus( PlaylistManagerStatus.FRESH );
   		   		
   			   		// AudioService is given the playlist before the caller broadcasts it.
   			   		AudioService.onPlaylistLoaded(loadedPlaylist);
   				}
   				
   				// A cancelled load returns null here without changing the status from LOADING. A
   				// failed one goes on to ERROR_LOADING below.
   				if( !loader.hasFailed() )
   					return loadedPlaylist;
   			}
   			catch( FileNotFoundException e )
   			{
   				status = PlaylistManagerStatus.NOT_FOUND;
   			}
   			catch( IOException e )
   			{
   				e.printStackTrace();
   			}
   			
   			// A missing file gives NOT_FOUND. Any other IOException, or a failed load, leaves
   			// ERROR_LOADING.
   			setStatus( status );
   		}
   		
   		return loadedPlaylist;
	}
	
	/**
	 * Called from the broadcast helpers before they send, so receivers that call
	 * getCurrentPlaylist see the new list.
	 */
	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	private void handleExpand( Intent intent )
	{
		setStatus( PlaylistManagerStatus.EXPANDING );
		
		Playlist loadedList = getCurrentPlaylist();
		
		if( loadedList == null )
		{
			setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
			broadcastError( null, null );
			return;
		}
		
		String loadedPlaylistId = loadedList.id;
		
		int filesResId   = 0,
		    titlesResId  = 0,
			descsResId   = 0,
			typesResId   = 0;
				
		boolean saveAfterExpanding = false;
		
		// Each id defaults to 0 when absent; Resources.getStringArray throws for an id it cannot
		// find, so callers must supply all four.
		filesResId  = intent.getIntExtra( EXTRA_FILES_RES_ID     ,0 );
		titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID    ,0 );
		descsResId  = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID ,0 );
		typesResId  = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID ,0 );
		
		String filename 			= intent.getStringExtra(EXTRA_FILENAME);
		// A null filename passes the empty-string test, but savePlaylist then rejects it and
		// reports ERROR_SAVING.
		saveAfterExpanding  		= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		Playlist expandedList = null;
		
		if( cancelled )
		{
			handlePlaylistCancelled( loadedPlaylistId, PlaylistManagerStatus.CANCELLED_EXPANDING );
			return;
		}
		else
	   	if( loadedList != null )
	   	{
	   		Resources res = getResources();	
	   		if( res != null )
	   		{
	   			// The builder keeps the loaded list's id and name, takes the metadata copied
	   			// below, and adds tracks from the four arrays, which are passed in the same order.
	   			expander = new Playlist.PlaylistBuilder( loadedList.id, loadedList.name );
	   			
				if( expander != null )
				{				
					String files[] = res.getStringArray(filesResId),
						   titles[] = res.getStringArray(titlesResId),
						   descs[]  = res.getStringArray(descsResId),
						   types[]  = res.getStringArray(typesResId);
				
					expander.author = loadedList.author;
					expander.artwork = loadedList.artwork;
					expander.description = loadedList.description;
					expander.category = loadedList.category;
					expander.folder = loadedList.folder;
					expander.className = loadedList.className;
	   			
					expandedList = expander.addTracks( files,
								titles,
								descs,
								types ).build();
				}
	   		}
	   	}

		// A cancel arriving through onStartCommand while tracks are being added is seen here,
		// after build returns.
		if( expander != null && expander.isCancelled() )
		{
			handlePlaylistCancelled( loadedPlaylistId, PlaylistManagerStatus.CANCELLED_EXPANDING );
		}
		else
		if( expandedList != null )
		{
			setStatus( PlaylistManagerStatus.EXPANDED );
			
			// AudioService hears of the expansion before the broadcast updates the current
			// playlist.
			AudioService.onPlaylistExpanded(expandedList);
			
			if( expandedList != null )
			{
				broadcastPlaylistExpanded(expandedList);
			}
			
			if( saveAfterExpanding )
			{
				savePlaylist( expandedList, filename );
			}
		}
	   	else
	   	{
	   		setStatus( PlaylistManagerStatus.ERROR_EXPANDING );
	   		broadcastError( null,loadedPlaylistId );
	   	}
	}

	/**
	 * Reports a cancelled step as an ERROR broadcast whose status extra holds the given cancelled
	 * status.
	 */
	private void handlePlaylistCancelled( String loadedPlaylistId, PlaylistManagerStatus status )
	{
		setStatus( status );
		broadcastError( null, loadedPlaylistId );
	}
	
	/**
	 * A null list, or a null or empty filename, falls through to ERROR_SAVING without touching the
	 * file.
	 */
	private void savePlaylist( Playlist list, String filename )
	{
		if( list != null && filename != null && !"".equals( filename ))
		{
			setStatus( PlaylistManagerStatus.SAVING );

			// Stored in the shared loader field while status is SAVING, which onDestroy checks so
			// that it does not cancel a save in progress.
			loader = new Playlist.PlaylistFile(list);
			
			if( loader == null )
				return;
			
			try
			{
		   		loader.save( Audio602586_PlaylistManager.this ,filename );
		   		
		   		setStatus( PlaylistManagerStatus.SAVED );
		   		broadcastPlaylistSaved(filename);
		   		
		   		return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		setStatus( PlaylistManagerStatus.ERROR_SAVING );
		broadcastError(filename, null);
	}
	
	private void handleSave( Intent intent )
	{
		setStatus( PlaylistManagerStatus.SAVING );
		
		String filename 			= intent.getStringExtra(EXTRA_FILENAME);

		savePlaylist(getCurrentPlaylist(), filename);
	}
	
	
	public static String getActionPrefix()
	{
		return "com.mivorio.didikempotdoryambyar.ilyasmusik.Audio602586.PlaylistManager.";
	}
	
	private static String getStatusKey()
	{
		return "STATUS";
	}
	
	/**
	 * The field feeds the status extra of broadcasts; commit writes the preferences synchronously,
	 * so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus( PlaylistManagerStatus aStatus )
	{
		status = aStatus;
		
	   	SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
	   	
	   	if( prefs != null )
	   	{
	   		SharedPreferences.Editor editor = prefs.edit();
	   		
	   		if( editor != null )
	   		{
	   			editor.putString(getStatusKey(), status.name());
	   			editor.commit();
	   		}
	   	}
	}

	static boolean isExpanding( ContextWrapper ctw )
	{
		return readStatus( ctw ) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper ctw )
	{
		PlaylistManagerStatus status = readStatus( ctw );
		
	   	return status == PlaylistManagerStatus.LOADING ||
	   		   status == PlaylistManagerStatus.EXPANDING;
	}
		
	/**
	 * Lets a caller avoid changing the current playlist while it is being written or rebuilt.
	 */
	static boolean isSavingOrExpanding( ContextWrapper ctw )
	{
		PlaylistManagerStatus status = readStatus( ctw );
		
	   	return status == PlaylistManagerStatus.SAVING ||
	   		   status == PlaylistManagerStatus.EXPANDING;
	}
		
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the job it is meant to stop. The cancel intent is still queued by
	 * super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( intent != null )
		{
			final String action = intent.getAction();
					
			if( ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				
				if( loader != null )
				{
					loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
				}
				
				if( expander != null )
				{
					expander.cancel();
				}
				
				// Asks the service to stop; onDestroy then cancels any task still pending or
				// running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// A running load is cancelled on shutdown, but a save is left to finish so the file is not
		// cut short.
		if( status != PlaylistManagerStatus.SAVING &&
			loader != null && 
			(loader.isPending() || loader.isRunning()) )
			loader.state = Playlist.PlaylistFile.TaskState.CANCELLED;
		
		if( expander != null )
		{
			if( expander.isPending() ||
				expander.isRunning())
				
				expander.cancel();
		}
		
		super.onDestroy();
	}
	
	private void broadcastPlaylistSaved( String filename )
	{
		Intent saved = new Intent();
		
		saved.setAction( PLAYLIST_SAVED );
		saved.addCategory( Intent.CATEGORY_DEFAULT );
		saved.putExtra(EXTRA_FILENAME, filename );
		
		broadcaster.sendBroadcast(saved);
	}
	
	/**
	 * theList must be non-null, since its id is read; handleLoad calls this only after checking
	 * that.
	 */
	private void broadcastPlaylistLoaded( Playlist theList, String filename )
	{
		Intent loaded = new Intent();
		
		loaded.setAction( PLAYLIST_LOADED );
		loaded.addCategory( Intent.CATEGORY_DEFAULT );
		
		setCurrentPlaylist(theList);
		
		loaded.putExtra(EXTRA_FILENAME, filename );
		loaded.putExtra(EXTRA_PLAYLIST_ID,theList.id );
		
		broadcaster.sendBroadcast(loaded);
	}
	
	private void broadcastPlaylistExpanded( Playlist theList )
	{
		Intent expansion = new Intent();
		
		expansion.setAction( PLAYLIST_EXPANDED );
		expansion.addCategory( Intent.CATEGORY_DEFAULT );
		
		setCurrentPlaylist(theList);
		
		expansion.putExtra(EXTRA_PLAYLIST_ID,theList.id );
		
		broadcaster.sendBroadcast(expansion);
	}

	/**
	 * The status extra carries the reason, and the filename and playlist id are added only when
	 * known.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent error = new Intent();
		
		error.setAction( ERROR );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		error.putExtra(EXTRA_STATUS, status.name() );
		
		if( filename != null )
			error.putExtra(EXTRA_FILENAME, filename );

		if( playlistId != null )
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId );
		
		broadcaster.sendBroadcast(error);
	}
}
