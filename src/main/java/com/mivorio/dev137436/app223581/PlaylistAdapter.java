/*
 * Shows each track of a Playlist as a single-text row, drawing the playlist's current index in
 * bold. Taps and long presses are passed to the screen's listeners along with the row's adapter
 * position. The context menu adds playback entries for every track, plus download and delete
 * entries for cacheable tracks that are not live. Every callback reads the shared playlist field,
 * which setPlaylist replaces.
 */
package com.mivorio.dev137436.app223581;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows one row per track with its title, the current track in bold. A tap plays the row; a long
 * press opens the row's context menu with the screen's entries and the cache and playback ones.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener menuListener;
    /**
     * May be null; getItemCount then reports no rows, so nothing is bound.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because a new playlist can differ in length and in its current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // android.R.layout.simple_list_item_1 provides the TextView with id text1 that RowHolder
        // looks up.
        return new RowHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Both typefaces are set because holders are recycled; a row that was once the current
        // track would otherwise stay bold. With current index 3, only row 3 is bold.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is leaving the
            // list.
            clickListener.onItemClick(getAdapterPosition());
        }

        /** Groups 11 to 19 are the entries that Radio17187.onContextItemSelected handles. */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen adds its entries before the item is checked, so they still appear when
            // the item is null.
            menuListener.onCreateItemContextMenu(menu, position);
            AudioItem item = playlist != null ? playlist.getItem(position) : null;
            if (item == null) {
                return;
            }
            if (item.isCacheable() && !item.type.isLive()) {
                // Each entry's item id is the row position, so the selection handler knows which
                // track was chosen.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_reset);
            if (item.isCacheable() && !item.type.isLive()) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }
}
