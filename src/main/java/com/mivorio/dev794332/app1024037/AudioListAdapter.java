/*
 * Adapts a Playlist to a RecyclerView. Rows are inflated from the layout id passed in, bound from
 * the item at their position, and marked activated when they hold the playlist's current index.
 * Each RowHolder listens for clicks and context menu creation itself and forwards the row's
 * position to the two listeners. Without a playlist the list is empty.
 */
package com.mivorio.dev794332.app1024037;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the rows of a playlist in the screen's row layout: title and description, with the
 * current track's row activated. A tap reports the row's position to the ItemClickListener; a long
 * press opens the row's context menu, which the ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Made once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * The layout id to inflate; it must contain R.id.row_title and R.id.row_description.
     */
    private final int rowLayout;
    /**
     * May be null, and then getItemCount is 0.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        // Every row is rebound, because the old and new playlists are not compared.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The row's AudioItem, or null without a playlist or for a bad position. */
    public Object getItem(int position) {
        // The value is an AudioItem; callers cast it, as onBindViewHolder does.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false leaves the view unattached, because RecyclerView adds it to the parent
        // itself.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = (AudioItem)getItem(position);
        // Both texts are set even for a missing item, clearing what a recycled row showed before.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // Rows are rebound on reuse, so a recycled row loses the activated mark unless it holds
        // the current index.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView)view.findViewById(R.id.row_title);
            description = (TextView)view.findViewById(R.id.row_description);
            // The holder is the listener for its own view, so it can read its position when the
            // event happens.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than bind time, so rows moved since
            // binding still report where they are now.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // The listener gets the row's current position and fills the menu for that item.
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
