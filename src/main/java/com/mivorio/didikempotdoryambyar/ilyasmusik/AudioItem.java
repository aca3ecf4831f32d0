/*
 * Holds a track's display text, source uri, tags and TrackType, and works out from the type and
 * uri whether the track can be downloaded or shared. Items are compared by uri, type and title
 * rather than by identity, which is how the player tells whether a requested track is the one
 * already loaded. Parceling writes the six strings and the type's enum name in a fixed order that
 * CREATOR reads back.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset track is a path relative to the playlist's folder
 * under the app's assets; the uri of a remote file or a live stream is its URL. Parcelable, so it
 * travels in a Bundle or an Intent.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. The playlist's "types" array names it with the strings below.
	 */
	public enum TrackType
	{
		ASSET( "asset" ),
		REMOTE( "remote" ),
		LIVE_STREAM( "live" );

		public final String typeName;

		TrackType( String typeName )
		{
			this.typeName = typeName;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * An unknown or missing type name falls back on the file: a URL gives REMOTE, anything
		 * else an ASSET.
		 */
		public static TrackType fromString( String typeName, String file )
		{
			if( typeName != null )
			{
				for( TrackType type : values() )
				{
					// Matches either the playlist's name, such as "live", or the constant's name,
					// such as "LIVE_STREAM", ignoring case and surrounding spaces.
					if( type.typeName.equalsIgnoreCase( typeName.trim() ) || type.name().equalsIgnoreCase( typeName.trim() ) )
						return type;
				}
			}

			// For example, type "video" with a file holding :// matches nothing and gives REMOTE,
			// while a null type with "songs/a.mp3" gives ASSET.
			return (file != null && file.contains( "://" )) ? REMOTE : ASSET;
		}
	}

	/**
	 * Shared by every empty() call; its fields are public, so a change to it shows everywhere.
	 */
	private static final AudioItem EMPTY = new AudioItem( "", "", "", TrackType.ASSET );

	public String title;
	public String uri;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType trackType;

	public AudioItem( String title, String uri, String description, TrackType trackType )
	{
		this( title, uri, description, null, null, null, trackType );
	}

	public AudioItem( String title, String uri, String description, String artist, String album, String year, TrackType trackType )
	{
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.artist = artist;
		this.album = album;
		this.year = year;
		// A null type is worked out from the uri, so trackType is never null after construction.
		this.trackType = (trackType != null) ? trackType : TrackType.fromString( null, uri );
	}

	/**
	 * The shared item that stands for no track at all.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	/**
	 * A track that is not bundled can be fetched into the cache. Callers also rule out live
	 * streams, which never end.
	 */
	public boolean isDownloadable()
	{
		return !isAsset() && uri != null && uri.length() > 0;
	}

	/**
	 * Only a web address means something to someone else, so only such a track's uri is shared.
	 */
	public boolean isShareable()
	{
		return !isAsset() && uri != null && (uri.startsWith( "http://" ) || uri.startsWith( "https://" ));
	}

	/**
	 * Same source, type and title.
	 */
	public boolean isSameAs( AudioItem other )
	{
		if( other == this )
			return true;

		if( other == null )
			return false;

		// description and the tags are ignored, so two items that differ only in artist count as
		// the same track.
		return equal( uri, other.uri ) &&
			   trackType == other.trackType &&
			   equal( title, other.title );
	}

	/**
	 * Two nulls are the same, a null and an item are not.
	 */
	public static boolean isSame( AudioItem first, AudioItem second )
	{
		if( first == null )
			return second == null;

		return first.isSameAs( second );
	}

	private static boolean equal( String first, String second )
	{
		return (first == null) ? second == null : first.equals( second );
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeString( title );
		dest.writeString( uri );
		dest.writeString( description );
		dest.writeString( artist );
		dest.writeString( album );
		dest.writeString( year );
		// The enum's name is written rather than typeName, because CREATOR rebuilds the type with
		// valueOf.
		dest.writeString( trackType.name() );
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel( Parcel in )
		{
			// Arguments are evaluated left to right, so the reads follow the order in which
			// writeToParcel wrote the values; changing either order breaks the other.
			return new AudioItem( in.readString(), in.readString(), in.readString(),
								  in.readString(), in.readString(), in.readString(),
								  TrackType.valueOf( in.readString() ) );
		}

		@Override
		public AudioItem[] newArray( int size )
		{
			return new AudioItem[size];
		}
	};
}
