/*
 * Displays bitmap thumbnails, one image per row, taken straight from the ThumbnailItem objects in
 * the caller's list. getItem returns the same object a row was bound from, so positions from the
 * recycler map back to items.
 */
package com.tortedex.beqbe.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.ThumbnailItem;

import java.util.List;

public class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list itself, not a copy, so changes to it need a notify call before
     * they show.
     */
    private List<ThumbnailItem> thumbnails;

    public ThumbnailAdapter(List<ThumbnailItem> thumbnails) {
        this.thumbnails = thumbnails;
    }

    @Override
    public int getItemCount() {
        return this.thumbnails.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_thumbnail_item, parent, false);
        return new ThumbnailViewHolder(v);
    }

    public ThumbnailItem getItem(int i) {
        return this.thumbnails.get(i);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ThumbnailItem thumbnailItem = this.thumbnails.get(position);
        // The cast holds because onCreateViewHolder only ever makes ThumbnailViewHolder.
        ThumbnailViewHolder thumbnailHolder = (ThumbnailViewHolder) holder;
        thumbnailHolder.thumbnail.setImageBitmap(thumbnailItem.image);
        // FIT_START scales the bitmap to fit inside the view, keeping its aspect ratio, and aligns
        // it to the top-left.
        thumbnailHolder.thumbnail.setScaleType(ImageView.ScaleType.FIT_START);
    }

    private static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView thumbnail;

        ThumbnailViewHolder(@NonNull View view) {
            super(view);
            this.thumbnail = view.findViewById(R.id.thumbnail);
        }
    }

}
