/*
 * Binds a Playlist to RecyclerView rows made from the platform's two-line activated layout, one
 * row per item. Each row's click and context-menu handlers are attached once, when its holder is
 * made. They report the holder's adapter position at the moment of the event to the two listeners
 * passed to the constructor. Rows are drawn from playlist.getItem and getCurrentIndex. Nothing
 * here watches the playlist, so a caller that changes its items or its current index must notify
 * the adapter itself; setPlaylist does this when the whole playlist is swapped.
 */
package com.welvivik.karam.androapp2020;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list's rows: title and description, the current track marked. A tap selects a track,
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Gets the adapter position of the tapped row.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Gets the menu being built and the adapter position of the long-pressed row, so the listener
     * can add items for that track.
     */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Package-private and not final: setPlaylist replaces it, and it may be null, which
     * getItemCount treats as an empty list.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because the old and new playlists are not
     * compared.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Both listeners close over the holder, not over a position, because a recycled row shows a
     * different track later. getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row
     * is being removed, and that value is passed on unchanged.
     */
    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_activated_2, parent, false);
        final TrackHolder holder = new TrackHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * Only the row whose position equals getCurrentIndex is bold and activated. Every other row is
     * explicitly reset to NORMAL and not activated, because a recycled view may still carry the
     * marking from the track it showed before.
     */
    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = (position == playlist.getCurrentIndex());
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
    }

    /**
     * With no playlist the count is 0, so onBindViewHolder, which does not check for null, is
     * never reached.
     */
    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    /**
     * Caches the two TextViews once per row, so binding does not search the view tree again.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            // text1 and text2 are the ids that simple_list_item_activated_2 gives its two lines.
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
        }
    }
}
