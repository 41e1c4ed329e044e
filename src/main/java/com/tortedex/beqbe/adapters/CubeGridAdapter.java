/*
 * Shows a list of CubeGrid items as square cells, each with the grid's name and a Glide-loaded
 * thumbnail, and passes taps on a cell's foreground image to a GridClickListener. setGrids
 * replaces the content with a copy of the given list and refreshes everything. setSquareByWidth
 * decides how each newly created cell sizes itself. The click handler is never null, because a
 * NoOpListener takes its place when none or null is set.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareLayout;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.utils.NoOpListener;
import com.tortedex.beqbe.views.GridDetailView;

import java.util.ArrayList;
import java.util.List;

public class CubeGridAdapter extends RecyclerView.Adapter<CubeGridAdapter.GridViewHolder> {
    /**
     * The adapter owns this list and setGrids copies into it, so later changes to the caller's
     * list show only after setGrids is called again.
     */
    private List<CubeGrid> grids = new ArrayList<>();
    private com.bumptech.glide.request.RequestOptions imageOptions;
    private Context context;
    /**
     * This is read only in onCreateViewHolder, so it must be set before cells are created; cells
     * that already exist keep the old setting.
     */
    private boolean squareByWidth = true;
    private GridDetailView.GridClickListener clickHandler = new NoOpListener();

    public void setSquareByWidth(boolean squareByWidth) {
        this.squareByWidth = squareByWidth;
    }

    public class GridViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView foreground;
        private TextView title;

        public GridViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            foreground = view.findViewById(R.id.foreground_image);
        }
    }

    public CubeGridAdapter(Context context) {
        this.context = context;
        // DATA keeps the fetched source data in the disk cache, and the default picture shows both
        // while loading and when the load fails.
        imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override 
    public void onBindViewHolder(GridViewHolder holder, int position) {
        final CubeGrid cube = grids.get(position);

        holder.title.setText(cube.name);

        com.bumptech.glide.RequestBuilder<Drawable> request = Glide
                .with(context)
                .load(cube.thumbnail);
        // Asks Glide for a version at 0.4 of the full size, shown first while the full image
        // loads.
        request.thumbnail(0.4f);
        request.apply(imageOptions);
        request.into(holder.image);

        // The cube is captured for each bind, so rebinding a recycled holder replaces the listener
        // with one for the new item.
        holder.foreground.setOnClickListener(view -> {
            clickHandler.onGridClick(cube);
        });

    }

    @Override 
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires element_cube's root to be a SquareLayout.
        final SquareLayout view = (SquareLayout) LayoutInflater.from(context)
                                                               .inflate(R.layout.element_cube, parent, false);
        view.setCubeSizeByWidth(squareByWidth);

        GridViewHolder viewHolder = new GridViewHolder(view);
        return viewHolder;
    }

    @Override 
    public int getItemCount() {
        return grids.size();
    }

    public void setGrids(List<CubeGrid> grids) {
        if (grids == null) {
            // A null list leaves the current grids in place and triggers no refresh.
            return;
        }
        this.grids.clear();
        this.grids.addAll(grids);
        // Refreshes the whole set at once, with no per-item change animations.
        notifyDataSetChanged();
    }

    public void setClickHandler(GridDetailView.GridClickListener handler) {
        if (handler == null) {
            clickHandler = new NoOpListener();
        } else {
            clickHandler = handler;
        }
    }
}
