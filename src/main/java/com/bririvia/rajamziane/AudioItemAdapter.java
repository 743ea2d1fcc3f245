/*
 * Shows each AudioItem of a Playlist as a two-line Android list row with its title and
 * description. A tap starts AudioService on that playlist at the row's position, and a long tap
 * hands the row's item to the listener given at construction. Every call reads playlist.items
 * directly, so the row count and contents follow that list as it stands.
 */
package com.bririvia.rajamziane;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist. A tap plays the track; a long tap goes to the listener.
 */
class AudioItemAdapter extends RecyclerView.Adapter<AudioItemAdapter.ViewHolder> {
    interface OnItemLongClickListener {
        void onItemLongClick(AudioItem item);
    }

    private final Playlist playlist;
    private final OnItemLongClickListener listener;

    AudioItemAdapter(Playlist playlist, OnItemLongClickListener listener) {
        this.playlist = playlist;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_2, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The position is read when the tap happens, not when the holder is made, because holders
        // are reused for other rows as the list scrolls. A row with no position yields -1, and
        // AudioService then stops itself.
        view.setOnClickListener(v -> AudioService.play(v.getContext(), playlist, holder.getAdapterPosition()));
        view.setOnLongClickListener(v -> {
            listener.onItemLongClick(playlist.items.get(holder.getAdapterPosition()));
            // Returning true marks the long tap as handled, so no ordinary click follows it.
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.items.get(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    @Override
    public int getItemCount() {
        return playlist.items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
        }
    }
}
