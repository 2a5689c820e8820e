package com.solsarix.bible.luther;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, drawn from the screen's own row layout
 * (R.layout.audio_list_row_audioN: audio_row_title, audio_row_description and an optional audio_row_indicator).
 * A tap goes to the ItemClickListener, a long press opens a context menu filled by the ContextMenuCreator.
 * The current track's row is activated, and its indicator shows whether that track plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
	/** Told the position of a tapped row (RecyclerView.NO_POSITION while the row is being removed). */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/** Fills the context menu of a long-pressed row. */
	public interface ContextMenuCreator {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuCreator contextMenuCreator;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuCreator contextMenuCreator,
			Playlist playlist, int rowLayoutResId) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuCreator = contextMenuCreator;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	/** Shows another playlist (or none) and redraws every row. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, null without a playlist or for a position outside it. */
	public AudioItem getItem(int position) {
		return this.playlist != null ? this.playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return this.playlist != null ? this.playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(this.inflater.inflate(this.rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);

		// The current track is marked whatever the player does; the indicator tells playing from paused
		boolean current = this.playlist.isCurrentIndex(position);
		holder.itemView.setActivated(current);
		if (holder.indicator != null) {
			AudioService.PlaybackState state = this.playlist.playerState;
			if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
				holder.indicator.setImageResource(R.drawable.audio_play);
				holder.indicator.setVisibility(View.VISIBLE);
			} else if (current && state == AudioService.PlaybackState.Paused) {
				holder.indicator.setImageResource(R.drawable.audio_pause);
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				holder.indicator.setVisibility(View.GONE);
			}
		}
	}

	/** One row; it reports taps and long presses with its current position. */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView indicator;

		ViewHolder(View view) {
			super(view);
			this.title = (TextView) view.findViewById(R.id.audio_row_title);
			this.description = (TextView) view.findViewById(R.id.audio_row_description);
			this.indicator = (ImageView) view.findViewById(R.id.audio_row_indicator);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			PlaylistAdapter.this.itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			PlaylistAdapter.this.contextMenuCreator.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
