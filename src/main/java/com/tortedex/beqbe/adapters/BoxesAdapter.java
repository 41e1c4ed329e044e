/*
 * Binds each box in a BoxesNew list to a grid cell from the qube_list_item_2 layout, showing its
 * name and a thumbnail loaded by Glide. The adapter holds the list by reference, so whoever
 * changes the list must notify the adapter. The layout's saved icon is hidden for every box.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;

/**
 * Grid of a user's collections (boxes); taps are handled by the screen's ItemTapListener.
 */
public class BoxesAdapter extends RecyclerView.Adapter<BoxesAdapter.BoxViewHolder> {

    private final BoxesNew boxes;
    private final com.bumptech.glide.request.RequestOptions imageOptions;

    public BoxesAdapter(BoxesNew boxes) {
        this.boxes = boxes;
        // Built once and reused on every bind. The default picture shows while loading and when
        // the thumbnail fails, and the decoded resource is cached on disk.
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    class BoxViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        private SquareImageView thumbnailView;

        private BoxViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.qube_title);
            thumbnailView = view.findViewById(R.id.imageView2);
            // The layout is shared with the creations grid. Boxes never show the saved icon, so it
            // is hidden once per holder rather than on every bind.
            view.findViewById(R.id.savedCube).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final BoxViewHolder holder, int position) {
        BoxNew box = boxes.get(position);
        holder.nameView.setText(box.name);

        // Glide's into() on a view replaces any earlier request for that view, so a recycled cell
        // won't end up showing the previous box's thumbnail.
        com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide
                .with(holder.thumbnailView.getContext())
                .load(box.thumbnail);
        request.apply(imageOptions);
        request.into(holder.thumbnailView);
    }

    @Override
    public BoxViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.qube_list_item_2, parent, false);
        return new BoxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return boxes.size();
    }

}
