/*
 * Binds each Playlist position to an inflated audio_row, reading the item through itemAt and the
 * highlight through isCurrentItem on every bind. Row listeners are attached once per holder in
 * onCreateViewHolder. Each listener asks the holder for its adapter position when the event
 * arrives, so a recycled row reports the track it shows at that moment. setPlaylist swaps the data
 * and redraws every row, and a null playlist gives an empty list.
 */
package com.velsatix.shaniatwainsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows: a tap plays the row's track, a long press opens its context
 * menu, and the current track's title is bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Keeps the row's two text views so that each bind skips the findViewById lookups.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * Package-private and mutable; assigning it directly skips the notifyDataSetChanged that
     * setPlaylist issues.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as zero rows, so onBindViewHolder is never asked to read from it.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(R.layout.audio_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives NO_POSITION (-1) if the row left the adapter before the
                // tap was delivered, and the listener receives that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.itemAt(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A description that is null or empty collapses its view, so the title alone fills the
        // row.
        holder.description.setVisibility(item.description == null || item.description.length() == 0
                ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentItem(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Sets the activated state as well as the bold title, so any style keyed on activation
        // also marks the current track.
        holder.itemView.setActivated(current);
    }
}
