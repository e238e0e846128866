/*
 * Supplies a list view with one row per track of a Playlist, showing each title in bold when its
 * position is the playlist's current index. setPlaylist swaps the list and asks the view to
 * redraw.
 */
package com.li.fayrouze;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A screen's list rows, one a track of its playlist: the title, in bold for the current item.
 * The screens redraw the list when the current item moves.
 */
public final class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final Playlist playlist, final int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows; getItem and getView rely on the playlist being set.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(final int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        // The row position is the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Reuses the row the view recycles, which must hold a row_title text view.
        final View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        final TextView title = (TextView)row.findViewById(R.id.row_title);
        title.setText(getItem(position).getTitle());
        // Sets the style both ways because a recycled row may still be bold from another track.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
