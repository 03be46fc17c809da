/*
 * Binds a Playlist to RecyclerView rows. Each row shows the track title, an indicator that is
 * visible only on the playlist's current index, and the track's status in the shared cache map.
 * The adapter keeps one playlist reference and reads it on every count and every bind, while
 * setPlaylist swaps that reference and redraws the list. Each RowHolder connects its row to the
 * adapter's two listeners and passes the row's adapter position at the moment of the tap or long
 * press.
 */
package com.torlelor.Junglesounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a playlist one row per track and marks the current one. A tap goes to the click listener;
 * a long press opens a context menu that the long-click listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    public interface OnItemLongClickListener {
        void addContextMenuItems(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    /**
     * May be null; the adapter then reports no rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemLongClickListener longClickListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new playlist can differ in size, order and current index.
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
        // The parent supplies only the layout params; false leaves attaching the row to
        // RecyclerView.
        return new RowHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, and that count is 0 without a
        // playlist, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // INVISIBLE rather than GONE keeps the indicator's space, so the row's layout does not
        // shift when the current track moves.
        holder.indicator.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);

        // cache state of the track in the active cache map, e.g. "Downloaded"; empty for none
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.SHARED_CACHE_FILE);
        String cacheStatus = ((cache != null) ? cache.getStatus(item.uri) : CacheItem.Status.NONE).name();
        // The first letter is kept and the rest lower-cased with Locale.US, so the label does not
        // depend on the device locale (a Turkish locale would lower "I" to a dotless i).
        holder.status.setText(cacheStatus.equals(CacheItem.Status.NONE.name())
                ? "" : cacheStatus.charAt(0) + cacheStatus.substring(1).toLowerCase(Locale.US));
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView indicator;
        final TextView title;
        final TextView status;

        RowHolder(View itemView) {
            super(itemView);
            indicator = itemView.findViewById(R.id.row_indicator);
            title = itemView.findViewById(R.id.row_title);
            status = itemView.findViewById(R.id.row_status);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is read at tap time, not bind time, so a moved row reports its
            // current place; it is NO_POSITION (-1) while the adapter's data is being updated.
            clickListener.onItemClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            longClickListener.addContextMenuItems(menu, getAdapterPosition());
        }
    }
}
