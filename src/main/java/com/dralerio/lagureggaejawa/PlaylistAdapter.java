/*
 * Binds each entry of a Playlist to a row inflated from the layout id given at construction,
 * filling its title and description and activating the row whose index the playlist reports as
 * current. Clicks and context-menu creation on a row go to the two listeners given at
 * construction, together with the row's adapter position at that moment. setPlaylist swaps the
 * data and redraws everything, and a null playlist shows no rows.
 */
package com.dralerio.lagureggaejawa;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Shows the tracks of a playlist, one row each, with the current track marked. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayoutId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
						   Playlist playlist, int rowLayoutId) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutId = rowLayoutId;
		// Stable ids here are row positions, so an id marks a place in the list, not a particular
		// track.
		setHasStableIds(true);
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The new playlist may differ in any row and in length, so the whole set is invalidated
		// rather than single items.
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row 3 gets id 3, whatever track it holds.
		return position;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind, so a recycled row that last showed the current track is cleared when
		// it shows another.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			// The row layout must contain views with these two ids.
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read when the click happens, not at bind time, so it follows rows
			// that have moved since then.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
