/*
 * Shows a Playlist in a RecyclerView, taking the row count and items from it and showing zero rows
 * while it is null. Each holder gets its click and context-menu listeners once, when it is made.
 * The listeners look up the row's position only when the event fires, so a recycled holder reports
 * the track it shows now. Binding reads the playlist's current index and playerState.
 */
package com.solmetix.nofinasia.offline2019;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist, each inflated from the screen's row layout: the track's title, in bold
 * for the current track, which also shows whether it plays or is paused. A tap selects the track;
 * a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemSelectListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemSelectListener selectListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemSelectListener selectListener, ContextMenuCreator menuCreator,
                           Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null while no playlist is set.
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract. The row is
        // inflated unattached, so parent only supplies its layout params.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutResId, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than kept from binding, so it stays
                // right after inserts, moves or recycling.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuCreator.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist cannot be null here: getItemCount returns 0 when it is, so no row gets bound.
        boolean current = playlist.isCurrentIndex(position);
        TextView name = (TextView) holder.itemView.findViewById(R.id.track_name);
        name.setText(item.title);
        name.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ImageView state = (ImageView) holder.itemView.findViewById(R.id.track_state);
        // Only the current row takes the player's state; every other row counts as Stopped.
        AudioService.State playerState = current ? playlist.playerState : AudioService.State.Stopped;
        // Stopped hides the icon. Paused shows the pause icon, and any other state shows the play
        // icon.
        state.setVisibility(playerState == AudioService.State.Stopped ? View.GONE : View.VISIBLE);
        state.setImageResource(playerState == AudioService.State.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
    }
}
