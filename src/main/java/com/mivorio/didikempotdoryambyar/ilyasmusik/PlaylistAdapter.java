/*
 * Adapts a Playlist to a RecyclerView, one row per track. A null playlist shows as an empty list,
 * and setPlaylist swaps the list and redraws every row. Rows come from the layout id passed in,
 * and the title and description views in that layout are optional. Each holder listens to its own
 * row and reports the adapter position the row has when the tap or long press comes, not the
 * position it was bound at.
 */
package com.mivorio.didikempotdoryambyar.ilyasmusik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row for each track of a playlist, showing its title and description, with the current
 * track in bold. A tap goes to the ItemClickListener; a long press opens the row's context menu,
 * which the ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder>
{
	public interface ItemClickListener
	{
		void onItemClick( int position );
	}

	public interface ItemContextMenuListener
	{
		void onItemContextMenu( ContextMenu menu, int position );
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Not final so that setPlaylist can replace it, and it may be null.
	 */
	private Playlist playlist;

	public PlaylistAdapter( Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout )
	{
		this.inflater = LayoutInflater.from( context );
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		
		// Every row is rebound, since nothing tells which tracks changed.
		notifyDataSetChanged();
	}

	/**
	 * The AudioItem in that row, or null.
	 */
	public Object getItem( int position )
	{
		return (playlist != null) ? playlist.getItem( position ) : null;
	}

	@Override
	public int getItemCount()
	{
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		return new TrackViewHolder( inflater.inflate( rowLayout, parent, false ) );
	}

	@Override
	public void onBindViewHolder( TrackViewHolder holder, int position )
	{
		AudioItem item = playlist.getItem( position );
		boolean current = playlist.isCurrentIndex( position );

		// The activated state lets a selector background in the row layout highlight the current
		// track.
		holder.itemView.setActivated( current );
		
		// findViewById gives null when the row layout has no such view, and that part of the row
		// is then left alone.
		if( holder.title != null )
		{
			holder.title.setText( item.title );
			holder.title.setTypeface( current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT );
		}

		if( holder.description != null )
		{
			holder.description.setText( item.description );
		}
	}

	/**
	 * Inner rather than static, so each holder reaches the adapter's listeners.
	 */
	class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		TrackViewHolder( View row )
		{
			super( row );

			title = (TextView) row.findViewById( R.id.title );
			description = (TextView) row.findViewById( R.id.description );

			// Listeners are set once per inflated row, not on each bind, because the holder looks
			// up its position only when the event comes.
			row.setOnClickListener( this );
			row.setOnCreateContextMenuListener( this );
		}

		@Override
		public void onClick( View view )
		{
			int position = getAdapterPosition();

			// NO_POSITION means the row is being removed or its data changed before the next
			// layout, and the event is then dropped.
			if( clickListener != null && position != RecyclerView.NO_POSITION )
				clickListener.onItemClick( position );
		}

		@Override
		public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
		{
			int position = getAdapterPosition();

			if( contextMenuListener != null && position != RecyclerView.NO_POSITION )
				contextMenuListener.onItemContextMenu( menu, position );
		}
	}
}
