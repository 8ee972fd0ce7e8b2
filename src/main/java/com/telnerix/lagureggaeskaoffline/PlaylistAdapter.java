/*
 * Adapts a Playlist to RecyclerView rows. Each holder's click and context-menu listeners are
 * attached once, when the holder is created, and read the row's position only when the event
 * fires, so recycled rows report their current position. setPlaylist swaps the data and redraws
 * every row. A null playlist yields zero rows, so rows are bound only while a playlist is set.
 */
package com.telnerix.lagureggaeskaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The screens' track list: one row per playlist item with its title (bold for the current track)
 * and description. A tap passes the row's position to the ItemClickListener; a long press opens a
 * context menu that the ItemContextMenuListener fills (group = action, item id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutId) {
        // The inflater is taken once from the context and reused for every row.
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Either listener may be null; that row event is then ignored.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-item change is known here, so every visible row is rebound, and the bold
        // current-track title follows the new playlist.
        notifyDataSetChanged();
    }

    /** The item shown at the position, or null if there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are applied.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition is read at tap time rather than captured at bind time. It
                    // can be RecyclerView.NO_POSITION (-1) while the row is being removed, and the
                    // listener receives that value unchanged.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // The position goes to the listener, which the class comment says uses it as
                    // the menu item id.
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // A null or empty title both fall back to the placeholder string resource.
        if (TextUtils.isEmpty(title)) {
            holder.title.setText(R.string.track_has_no_title);
        } else {
            holder.title.setText(title);
        }
        // playlist is non-null here, since binding happens only when getItemCount is above zero,
        // which needs a playlist.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }
}
