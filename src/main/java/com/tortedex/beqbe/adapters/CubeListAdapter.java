/*
 * Shows cubes as square thumbnail tiles with a title and a saved icon, and opens a screen when a
 * tile is tapped. Profile-type entries open DeepLinksActivity with a search URL built from the
 * slug. Every other entry opens CubeActivityWebView with the cube and its id as extras. userId
 * decides which cubes count as the user's own for the saved icon, and itemSize fixes each
 * thumbnail's side in the holder constructor.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.DeepLinksActivity;

public class CubeListAdapter extends RecyclerView.Adapter<CubeListAdapter.CubeViewHolder> {

    private final Cubes cubes;
    /**
     * Compared with each cube's creator_user_id to decide whether the saved icon shows.
     */
    private final int userId;
    private final int itemSize;
    private final com.bumptech.glide.request.RequestOptions imageOptions;

    public CubeListAdapter(Cubes cubes, int itemSize, int userId) {
        this.cubes = cubes;
        this.itemSize = itemSize;
        this.userId = userId;
        // RESOURCE keeps the decoded, transformed image in the disk cache rather than the source
        // data.
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    class CubeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        private SquareImageView thumbnailView;
        private AppCompatImageView savedIcon;

        private CubeViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.qube_title);
            thumbnailView = view.findViewById(R.id.imageView2);
            savedIcon = view.findViewById(R.id.savedCube);


            // The cast requires imageView2 to sit inside a RelativeLayout in qube_list_item_2.
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
            relativeLayoutParams.width = itemSize;
            relativeLayoutParams.height = itemSize;
            view.setOnClickListener(this);
        }

        @Override 
        public void onClick(View view) {
            Intent i;
            // The position is read at tap time, so the cube opened is the one the row shows now.
            int position = getAdapterPosition();
            Cube cube = cubes.get(position);
            Context context = view.getContext();
            // Calling equalsIgnoreCase on the literal means a null type simply falls through to
            // the web view branch.
            if("profile".equalsIgnoreCase(cube.type)) {
                // The string resource must hold one format placeholder, which the slug fills.
                String url = String.format(context.getString(R.string.profile_preurl_search), cube.slug);
                i = new Intent(context, DeepLinksActivity.class);
                // NO_HISTORY keeps DeepLinksActivity off the back stack once the user leaves it.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                i.setData(Uri.parse(url));
            } else {
                    Cube c = cubes.get(position);
                    i = new Intent(view.getContext(), CubeActivityWebView.class);
                    i.putExtra("com.tortedex.beqbe.CUBE_ID", c.id);
                    i.putExtra("com.tortedex.beqbe.CUBE", c);
            }
            context.startActivity(i);
        }
    }

    @Override 
    public void onBindViewHolder(final CubeViewHolder holder, int position) {
        Cube cube = cubes.get(position);
        holder.titleView.setText(cube.name);

        // The icon shows only for the user's own cubes with privacy_level below 3; for example, a
        // cube with privacy 2 created by userId shows it, and the same cube at privacy 3 hides it.
        if (cube.privacy_level < 3 && cube.creator_user_id == userId) {
            holder.savedIcon.setVisibility(View.VISIBLE);
        } else {
            // Visibility is set in both branches, so a recycled row never keeps the previous
            // cube's icon.
            holder.savedIcon.setVisibility(View.GONE);
        }

        // Only the cropped thumbnail URL is loaded.
        if (cube.thumbnail != null) {
            com.bumptech.glide.RequestBuilder<Drawable> request =
                    com.bumptech.glide.Glide.with(holder.thumbnailView.getContext())
                            .load(cube.thumbnail.getThumbUrlCrop());
            request.apply(imageOptions);
            request.into(holder.thumbnailView);
        } else {
            // Clearing cancels any load still pending for this view before the default picture is
            // set, so a late result for an earlier cube cannot replace it.
            Glide.with(holder.itemView.getContext())
                    .clear(holder.thumbnailView);
            holder.thumbnailView.setImageResource(R.drawable.default_picture);
        }
    }

    @Override 
    public CubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.qube_list_item_2, parent, false);
        return new CubeViewHolder(view);
    }

    @Override 
    public int getItemCount() {
        return cubes.size();
    }
    
}
