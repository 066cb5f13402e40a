/*
 * Binds a Playlist's tracks to RecyclerView rows: the row count and each row's item come from the
 * playlist, and a row is drawn bold and selected when the playlist reports its position as
 * current. Each RowHolder registers itself as its row's click and context-menu listener and
 * forwards both to the adapter's listeners with the holder's adapter position. setPlaylist swaps
 * the source and rebinds every row; the adapter keeps only a reference to the Playlist, so changes
 * to it show once a notify call rebinds.
 */
package com.dev.app.majd.alkasim;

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
 * Shows a playlist's tracks in display order, the current one in bold. Row taps and the row's
 * context menu go to the listeners with the row's position (-1 when the row is being removed).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * Null until set; with a null playlist getItemCount is 0, so onBindViewHolder is not reached
     * and its direct playlist calls need no null check.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row instead of reporting single changes, so bold and selected states are
        // recomputed against the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; parent still
        // supplies the layout params.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        // An empty or null description hides its view with GONE so the row shrinks to the title;
        // VISIBLE is set back explicitly because a recycled row keeps the visibility of the track
        // it showed before.
        holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE
                                                                                 : View.VISIBLE);
        holder.itemView.setSelected(current);
    }

    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        /**
         * Listeners are set once here, not on each bind, because the position is read when the
         * event happens, through getAdapterPosition.
         */
        RowHolder(View row) {
            super(row);
            titleView = (TextView)row.findViewById(R.id.row_title);
            descriptionView = (TextView)row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
