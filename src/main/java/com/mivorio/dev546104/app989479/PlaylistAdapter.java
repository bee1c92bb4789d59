/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Each holder
 * gets its click and context-menu listeners once, when it is created, and those listeners look up
 * the holder's current position. onBindViewHolder fills in the title, the description and the
 * playback icon. setPlaylist swaps the backing playlist and redraws every row, and with no
 * playlist the list is empty. The icon depends on the playlist's current index and playbackState,
 * which nothing here observes, so a change to either shows only after a rebind.
 */
package com.mivorio.dev546104.app989479;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks: each row shows the title, the description and, on the current track,
 * whether it plays or is paused. A click passes the row's playlist index to the
 * {@link ItemClickListener}; a long press opens the row's context menu, filled by the
 * {@link ContextMenuListener}.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain views with the ids row_title, row_description
     * and row_playing, because RowHolder looks them up.
     */
    private final int rowLayout;
    /**
     * May be null, in which case getItem returns null and getItemCount returns 0; it is not final
     * because setPlaylist replaces it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The item at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is passed
        // only so the row's layout params are resolved against it.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured here, because a holder
                // is reused for other positions; it is RecyclerView.NO_POSITION (-1) while the row
                // has no position.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // playlist is non-null here, since getItemCount is 0 without one and no row is bound then.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its view (GONE), so the row shows only the title
        // instead of a blank line.
        boolean hasDescription = (item.description != null) && (item.description.length() > 0);
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);

        // Only the row at the current index reflects playbackState; every other row counts as
        // Stopped. For example, with current index 2 and state Paused, row 2 shows the pause icon
        // and rows 0, 1 and 3 show none.
        AudioService.PlaybackState state = (position == playlist.getCurrentIndex())
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        switch (state) {
            // Preparing shares the play icon, so a track that is about to start already looks like
            // it is playing.
            case Preparing:
            case Playing:
                holder.playing.setImageResource(android.R.drawable.ic_media_play);
                holder.playing.setVisibility(View.VISIBLE);
                break;
            case Paused:
                holder.playing.setImageResource(android.R.drawable.ic_media_pause);
                holder.playing.setVisibility(View.VISIBLE);
                break;
            default:
                holder.playing.setVisibility(View.GONE);
                break;
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            playing = row.findViewById(R.id.row_playing);
        }
    }
}
