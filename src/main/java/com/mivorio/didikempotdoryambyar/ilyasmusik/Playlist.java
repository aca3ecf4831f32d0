/*
 * Holds one screen's tracks plus a current index, and turns next and previous requests into a new
 * index using playbackOrder and repeatMode. Both moves walk the order that getPlayingOrder
 * supplies, and it redraws the shuffled order when needed. PlaylistBuilder turns a screen's string
 * arrays into a playlist and can be cancelled between tracks. PlaylistFile writes a playlist as
 * JSON to app-private storage and reads it back with its save time. The track list is fixed at
 * construction; only the index and the settings change afterwards.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The tracks of one screen's playlist, with the current track and the rules that move it: the
 * playback order (sequential or shuffled) and the repeat mode. Asset tracks are found under the
 * playlist's folder in the app's assets.
 */
public class Playlist
{
	public enum PlaybackOrder
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum LoadMode
	{
		/**
		 * AUTOMATIC is the only value; it is still saved and read back by name.
		 */
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: the listener asked for the next track, the track played to its
	 * end, or the track could not be played.
	 */
	public enum AdvanceTrigger
	{
		MANUAL,
		COMPLETED,
		ERROR
	}

	/**
	 * The answers of isExpandable, by resource ids. clearCache empties it.
	 */
	private static final Map<String,Boolean> expandableCache = new HashMap<String,Boolean>();

	/**
	 * Shared by all playlists; only shuffle uses it.
	 */
	private static final Random random = new Random();

	/**
	 * Tells one screen's playlist from another's: the screen's class name.
	 */
	public String id;
	public String name;
	public String author;
	public String category;
	public String artwork;
	public String description;
	/**
	 * The asset folder that asset track uris are relative to.
	 */
	public String folder;
	/**
	 * The class name of the screen that shows this playlist.
	 */
	public String className;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Neither saved to nor read from the playlist file.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * A private copy of the constructor's list, so later changes to the caller's list do not reach
	 * it; nothing in this class adds or removes tracks.
	 */
	private final List<AudioItem> items;
	
	/**
	 * -1 while no track has been chosen.
	 */
	private int currentIndex = -1;
	
	/**
	 * The track indexes in shuffled playing order. The rows keep their order.
	 */
	private int[] shuffleOrder;

	Playlist( String id, String name, List<AudioItem> items )
	{
		this.id = id;
		this.name = name;
		this.items = new ArrayList<AudioItem>( items );
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex( int index )
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem( int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public AudioItem getCurrentItem()
	{
		return getItem( currentIndex );
	}

	public String getUriAt( int index )
	{
		AudioItem item = getItem( index );

		return (item != null) ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/**
	 * An index outside the list leaves no current track.
	 */
	public void setCurrentIndex( int index )
	{
		currentIndex = isValidIndex( index ) ? index : -1;
	}

	public boolean isCurrentIndex( int index )
	{
		// False for -1, so no index matches while no track is current.
		return isValidIndex( index ) && index == currentIndex;
	}

	/**
	 * Moves to the track before the current one in playing order. Before the first track
	 * ALL_TRACKS goes round to the last one; otherwise the first track stays current, to be played
	 * again. With no current track the first one becomes current.
	 * 
	 * @return false only for an empty playlist
	 */
	public boolean previous()
	{
		if( items.isEmpty() )
			return false;

		int[] order = getPlayingOrder();
		// With no current track, positionOf gives -1, which makes position -2 and leads into the
		// branch below.
		int position = positionOf( order, currentIndex ) - 1;

		if( position < 0 )
		{
			// Example with tracks 0 to 4, sequential, current 0: ALL_TRACKS moves to 4, while OFF
			// stays at 0. With no current track, isValidIndex(-1) is false, so position 0 is
			// chosen.
			position = (repeatMode == RepeatMode.ALL_TRACKS && isValidIndex( currentIndex )) ? order.length - 1 : 0;
		}

		currentIndex = order[position];

		return true;
	}

	/**
	 * Moves to the track that plays next. A track that played to its end under ONE_TRACK stays
	 * current. After the last track ALL_TRACKS goes round to the first, and so does a MANUAL skip;
	 * a track that ended or failed under OFF or ONE_TRACK ends the playlist there. With no current
	 * track the first one in playing order becomes current.
	 * 
	 * @return whether a track is current to be played, false when the playlist has ended or is
	 *         empty
	 */
	public boolean advance( AdvanceTrigger trigger )
	{
		if( items.isEmpty() )
			return false;

		// Returning true without moving replays the same track; a MANUAL skip or an ERROR still
		// moves on under ONE_TRACK.
		if( repeatMode == RepeatMode.ONE_TRACK &&
			trigger == AdvanceTrigger.COMPLETED &&
			isValidIndex( currentIndex ) )
			return true;

		int[] order = getPlayingOrder();
		// With no current track positionOf gives -1, so position becomes 0, the first track in
		// playing order.
		int position = positionOf( order, currentIndex ) + 1;

		if( position >= order.length )
		{
			// Example with three tracks, sequential, current 2 and OFF: an ERROR returns false and
			// track 2 stays current, while MANUAL wraps to 0.
			if( repeatMode != RepeatMode.ALL_TRACKS && trigger != AdvanceTrigger.MANUAL )
				return false;

			position = 0;
		}

		currentIndex = order[position];

		return true;
	}

	/**
	 * Draws a new playing order for SHUFFLE. The current track comes first, so the tracks after it
	 * are the ones not heard yet.
	 */
	public void shuffle()
	{
		List<Integer> order = new ArrayList<Integer>();

		for( int i = 0; i < items.size(); i++ )
		{
			// The current index is left out here and added at the front after the shuffle, which
			// fixes it at position 0; with no current track (-1) every index is shuffled.
			if( i != currentIndex )
				order.add( i );
		}

		Collections.shuffle( order, random );

		if( isValidIndex( currentIndex ) )
			order.add( 0, currentIndex );

		int[] newOrder = new int[order.size()];

		for( int i = 0; i < newOrder.length; i++ )
			newOrder[i] = order.get( i );

		// A new order resets the walk: the current track sits at position 0, so the next advance
		// goes to the new position 1.
		shuffleOrder = newOrder;
	}

	private int[] getPlayingOrder()
	{
		if( playbackOrder == PlaybackOrder.SHUFFLE )
		{
			// A missing order, or one sized for another track count, is drawn again, so switching
			// to SHUFFLE draws one on the first move. The array itself is returned, not a copy.
			if( shuffleOrder == null || shuffleOrder.length != items.size() )
				shuffle();

			return shuffleOrder;
		}

		// The sequential order is rebuilt on every call as 0 to size-1; for 3 tracks it is {0, 1,
		// 2}, so a position equals the track index.
		int[] order = new int[items.size()];

		for( int i = 0; i < order.length; i++ )
			order[i] = i;

		return order;
	}

	/**
	 * A linear search that returns -1 when the index is absent, including for -1 itself, since
	 * orders hold only valid indexes.
	 */
	private static int positionOf( int[] order, int index )
	{
		for( int i = 0; i < order.length; i++ )
		{
			if( order[i] == index )
				return i;
		}

		return -1;
	}

	/**
	 * The same tracks in the same rows.
	 */
	public boolean hasSameTracks( Playlist other )
	{
		if( other == this )
			return true;

		// Different sizes fail before any item is compared.
		if( other == null || other.items.size() != items.size() )
			return false;

		for( int i = 0; i < items.size(); i++ )
		{
			if( !AudioItem.isSame( items.get( i ), other.items.get( i ) ) )
				return false;
		}

		return true;
	}

	/**
	 * Both belong to the same screen, whatever tracks each holds.
	 */
	public boolean isSamePlaylist( Playlist other )
	{
		if( other == this )
			return true;

		// A playlist with a null id matches no other playlist, only itself.
		return other != null && id != null && id.equals( other.id );
	}

	/**
	 * The same playlist with the same tracks and the same current track.
	 */
	public boolean isSameAs( Object other )
	{
		if( other == this )
			return true;

		if( !(other instanceof Playlist) )
			return false;

		Playlist list = (Playlist) other;

		// Checks the ids, then every track, then the current index; the shuffle order, repeat mode
		// and playback state are not compared.
		return isSamePlaylist( list ) &&
			   hasSameTracks( list ) &&
			   currentIndex == list.currentIndex;
	}

	public int indexOf( AudioItem item )
	{
		for( int i = 0; i < items.size(); i++ )
		{
			// The first row whose item isSameAs the argument wins; -1 when none does.
			if( items.get( i ).isSameAs( item ) )
				return i;
		}

		return -1;
	}

	public int indexOf( String uri )
	{
		for( int i = 0; i < items.size(); i++ )
		{
			String itemUri = items.get( i ).uri;

			// Null uris never match, and a null argument matches nothing; the first row with that
			// uri wins.
			if( itemUri != null && itemUri.equals( uri ) )
				return i;
		}

		return -1;
	}

	/**
	 * A playlist that holds local files (assets) goes through the playlist manager, which
	 * expands it from the resource arrays and saves it; any other is built straight from them.
	 * The answer is kept until clearCache.
	 */
	public static boolean isExpandable( Context context, int typesResId, int filesResId )
	{
		// Example: a types array with id 10 and a files array with id 20 give the key "10:20".
		String key = typesResId + ":" + filesResId;

		synchronized( expandableCache )
		{
			Boolean cached = expandableCache.get( key );

			if( cached != null )
				return cached;
		}

		// The lock is not held while the resources are read, so at worst two callers compute the
		// same key and both store their answer.
		Resources res = context.getResources();
		String types[] = res.getStringArray( typesResId ),
			   files[] = res.getStringArray( filesResId );

		boolean expandable = false;

		for( int i = 0; i < files.length && !expandable; i++ )
		{
			// A types array shorter than the files array passes null as the type for the later
			// files, together with the file, to fromString.
			String type = (i < types.length) ? types[i] : null;

			// Empty file entries never count; the loop stops at the first asset track, so one
			// asset makes the whole playlist expandable.
			expandable = files[i].length() > 0 && AudioItem.TrackType.fromString( type, files[i] ) == AudioItem.TrackType.ASSET;
		}

		synchronized( expandableCache )
		{
			expandableCache.put( key, expandable );
		}

		return expandable;
	}

	public static void clearCache()
	{
		synchronized( expandableCache )
		{
			expandableCache.clear();
		}
	}

	/**
	 * Builds a playlist from a screen's four string arrays: files, titles, descriptions and
	 * types. The playlist manager may cancel it from another thread while tracks are added.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String name;
		public String author;
		public String category;
		public String artwork;
		public String description;
		public String folder;
		public String className;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;

		/**
		 * The playlist of the screen the context is: its class name is the id, its title the
		 * name.
		 */
		public PlaylistBuilder( Context context )
		{
			this( context.getClass().getName(), getTitle( context ) );
		}

		public PlaylistBuilder( String id, String name )
		{
			this.id = id;
			this.name = name;
		}

		private static String getTitle( Context context )
		{
			CharSequence title = (context instanceof Activity) ?
					((Activity) context).getTitle() :
					context.getApplicationInfo().loadLabel( context.getPackageManager() );

			return (title != null) ? title.toString() : null;
		}

		public PlaylistBuilder setResources( Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId )
		{
			Resources res = context.getResources();

			return addTracks( res.getStringArray( filesResId ),
							  res.getStringArray( titlesResId ),
							  res.getStringArray( descriptionsResId ),
							  res.getStringArray( typesResId ) );
		}

		/**
		 * One track for each file. A missing title, description or type is left empty, and a
		 * missing type is told from the file.
		 */
		public PlaylistBuilder addTracks( String files[], String titles[], String descriptions[], String types[] )
		{
			// start fails once the builder is cancelled or finished, and then no tracks are added;
			// a second call while RUNNING appends more tracks.
			if( !start() )
				return this;

			// Cancellation is checked before every track, so a cancel from another thread stops
			// the loop after the track being added; the tracks added so far stay.
			for( int i = 0; i < files.length && !isCancelled(); i++ )
			{
				String file = files[i];
				String type = valueAt( types, i, null );

				tracks.add( new AudioItem( valueAt( titles, i, "" ),
										   file,
										   valueAt( descriptions, i, "" ),
										   AudioItem.TrackType.fromString( type, file ) ) );
			}

			return this;
		}

		private static String valueAt( String values[], int index, String fallback )
		{
			// Example: with three titles, file index 3 gets ""; a null array gives the fallback
			// for every index.
			return (values != null && index < values.length) ? values[index] : fallback;
		}

		/**
		 * @return the playlist, or null once cancelled
		 */
		public Playlist build()
		{
			synchronized( this )
			{
				// The check and the switch to FINISHED happen under one lock, so a racing cancel
				// either wins and null is returned, or comes after FINISHED and is ignored.
				if( state == PlaylistFile.TaskState.CANCELLED )
					return null;

				state = PlaylistFile.TaskState.FINISHED;
			}

			// The constructor copies the list, so the playlist keeps its own track list.
			Playlist playlist = new Playlist( id, name, tracks );

			playlist.author = author;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.description = description;
			playlist.folder = folder;
			playlist.className = className;
			playlist.loadMode = loadMode;
			playlist.playbackOrder = playbackOrder;
			playlist.repeatMode = repeatMode;

			return playlist;
		}

		private synchronized boolean start()
		{
			// Only PENDING moves to RUNNING; RUNNING stays as it is, while FINISHED and CANCELLED
			// make start return false.
			if( state == PlaylistFile.TaskState.PENDING )
				state = PlaylistFile.TaskState.RUNNING;

			return state == PlaylistFile.TaskState.RUNNING;
		}

		public synchronized void cancel()
		{
			// A finished build can't be cancelled, so isCancelled never turns true after build has
			// returned a playlist.
			if( state != PlaylistFile.TaskState.FINISHED )
				state = PlaylistFile.TaskState.CANCELLED;
		}

		public synchronized boolean isPending()
		{
			return state == PlaylistFile.TaskState.PENDING;
		}

		public synchronized boolean isRunning()
		{
			return state == PlaylistFile.TaskState.RUNNING;
		}

		public synchronized boolean isCancelled()
		{
			return state == PlaylistFile.TaskState.CANCELLED;
		}
	}

	/**
	 * A playlist saved as a JSON file in the app's files: a header with the time it was saved,
	 * then the playlist. load reads the file and its header, so the caller can judge its age
	 * before toPlaylist makes the playlist.
	 */
	public static class PlaylistFile
	{
		public enum TaskState
		{
			PENDING,
			RUNNING,
			FINISHED,
			FAILED,
			CANCELLED
		}

		/**
		 * The file's layout is {"header":{"timestamp":...},"playlist":{...,"tracks":[...]}}.
		 */
		private static final String KEY_HEADER = "header",
									KEY_TIMESTAMP = "timestamp",
									KEY_PLAYLIST = "playlist",
									KEY_TRACKS = "tracks";

		/**
		 * Set to CANCELLED by another thread to stop a load.
		 */
		public volatile TaskState state = TaskState.PENDING;

		/**
		 * When the file was saved, in milliseconds since the epoch.
		 */
		public long timestamp;

		/**
		 * Set only for saving; content holds the parsed "playlist" object after a load.
		 */
		private Playlist playlist;
		private JSONObject content;

		/**
		 * A file to load.
		 */
		public PlaylistFile()
		{
		}

		/**
		 * A file to save the playlist in.
		 */
		public PlaylistFile( Playlist playlist )
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == TaskState.PENDING;
		}

		public boolean isRunning()
		{
			return state == TaskState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == TaskState.FAILED;
		}

		/**
		 * Reads the file and its header's timestamp. Does nothing once cancelled.
		 * 
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read or is no playlist file
		 */
		public void load( Context context, String filename ) throws IOException
		{
			// start fails after a cancel, a finish or a failure, so each object reads a file at
			// most once.
			if( !start() )
				return;

			try
			{
				JSONObject json = new JSONObject( readAll( context.openFileInput( filename ) ) );

				// A missing header, timestamp or playlist object throws JSONException, which
				// becomes an IOException below.
				timestamp = json.getJSONObject( KEY_HEADER ).getLong( KEY_TIMESTAMP );
				content = json.getJSONObject( KEY_PLAYLIST );

				// finish moves only RUNNING to FINISHED, so a cancel that arrives during the read
				// keeps the state CANCELLED even though content is set.
				finish();
			}
			catch( JSONException e )
			{
				state = TaskState.FAILED;
				throw new IOException( filename + " is not a playlist file", e );
			}
			catch( IOException e )
			{
				state = TaskState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist load read, or null when nothing was loaded.
		 */
		public Playlist toPlaylist( Context context ) throws IOException
		{
			// content stays null before load, after a cancel before the read, and after a failure
			// before the playlist object was read.
			if( content == null )
				return null;

			try
			{
				JSONArray tracks = content.getJSONArray( KEY_TRACKS );
				List<AudioItem> items = new ArrayList<AudioItem>();

				for( int i = 0; i < tracks.length(); i++ )
				{
					JSONObject track = tracks.getJSONObject( i );
					// optString with a null fallback gives null for a missing key; the uri also
					// goes to fromString along with the type.
					String uri = track.optString( "uri", null );

					items.add( new AudioItem( track.optString( "title", null ),
											  uri,
											  track.optString( "description", null ),
											  track.optString( "artist", null ),
											  track.optString( "album", null ),
											  track.optString( "year", null ),
											  AudioItem.TrackType.fromString( track.optString( "type", null ), uri ) ) );
				}

				Playlist list = new Playlist( content.optString( "id", null ), content.optString( "name", null ), items );

				list.author = content.optString( "author", null );
				list.category = content.optString( "category", null );
				list.artwork = content.optString( "artwork", null );
				list.description = content.optString( "description", null );
				list.folder = content.optString( "folder", null );
				list.className = content.optString( "className", null );
				// A missing name falls back to the default, but an unknown name makes valueOf
				// throw IllegalArgumentException, which is caught below as a damaged file.
				list.loadMode = LoadMode.valueOf( content.optString( "loadMode", LoadMode.AUTOMATIC.name() ) );
				list.playbackOrder = PlaybackOrder.valueOf( content.optString( "playbackOrder", PlaybackOrder.SEQUENTIAL.name() ) );
				list.repeatMode = RepeatMode.valueOf( content.optString( "repeatMode", RepeatMode.OFF.name() ) );
				// setCurrentIndex turns an index outside the loaded tracks into -1.
				list.setCurrentIndex( content.optInt( "currentIndex", -1 ) );

				return list;
			}
			catch( JSONException | IllegalArgumentException e )
			{
				state = TaskState.FAILED;
				throw new IOException( "The playlist file is damaged", e );
			}
		}

		/**
		 * Writes the playlist with the time now in its header.
		 */
		public void save( Context context, String filename ) throws IOException
		{
			// The result of start is not checked, so save writes the file even after a cancel, and
			// the state then stays CANCELLED.
			start();

			try
			{
				JSONArray tracks = new JSONArray();

				for( AudioItem item : playlist.items )
				{
					JSONObject track = new JSONObject();

					// JSONObject.put with a null value removes the key, so null fields are missing
					// from the file and toPlaylist reads them back as null.
					track.put( "title", item.title );
					track.put( "uri", item.uri );
					track.put( "description", item.description );
					track.put( "artist", item.artist );
					track.put( "album", item.album );
					track.put( "year", item.year );
					// toPlaylist later hands this "type" string back to fromString.
					track.put( "type", item.trackType.typeName );

					tracks.put( track );
				}

				JSONObject list = new JSONObject();

				list.put( "id", playlist.id );
				list.put( "name", playlist.name );
				list.put( "author", playlist.author );
				list.put( "category", playlist.category );
				list.put( "artwork", playlist.artwork );
				list.put( "description", playlist.description );
				list.put( "folder", playlist.folder );
				list.put( "className", playlist.className );
				list.put( "loadMode", playlist.loadMode.name() );
				list.put( "playbackOrder", playlist.playbackOrder.name() );
				list.put( "repeatMode", playlist.repeatMode.name() );
				list.put( "currentIndex", playlist.currentIndex );
				list.put( KEY_TRACKS, tracks );

				// The same instant goes into the header and into timestamp, so the object's
				// timestamp matches the file.
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();

				json.put( KEY_HEADER, new JSONObject().put( KEY_TIMESTAMP, now ) );
				json.put( KEY_PLAYLIST, list );

				// MODE_PRIVATE replaces any file with that name in the app's own files directory.
				OutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE );

				try
				{
					out.write( json.toString().getBytes( "UTF-8" ) );
				}
				finally
				{
					// The stream is closed even when write throws; the IOException then reaches
					// the catch below and sets FAILED.
					out.close();
				}

				// Set only after a complete write, so a failed save keeps the earlier timestamp.
				timestamp = now;
				finish();
			}
			catch( JSONException e )
			{
				state = TaskState.FAILED;
				throw new IOException( "The playlist can't be written", e );
			}
			catch( IOException e )
			{
				state = TaskState.FAILED;
				throw e;
			}
		}

		private synchronized boolean start()
		{
			if( state == TaskState.PENDING )
				state = TaskState.RUNNING;

			return state == TaskState.RUNNING;
		}

		private synchronized void finish()
		{
			if( state == TaskState.RUNNING )
				state = TaskState.FINISHED;
		}

		/**
		 * Reads the whole stream into memory in 4096-byte chunks and decodes it as UTF-8, the
		 * encoding save writes; the stream is always closed.
		 */
		private static String readAll( InputStream in ) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte buffer[] = new byte[4096];
				int count;

				while( (count = in.read( buffer )) != -1 )
					bytes.write( buffer, 0, count );

				return bytes.toString( "UTF-8" );
			}
			finally
			{
				in.close();
			}
		}
	}
}
