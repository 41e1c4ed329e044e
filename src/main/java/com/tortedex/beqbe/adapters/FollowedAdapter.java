/*
 * Lists followed users as tiles, reusing the cube list's qube_list_item_2 layout to show each name
 * and thumbnail, and opens OtherProfileActivity for the tapped user. A null Followeds is replaced
 * by an empty one, so counting and binding always have a list to read. itemSize fixes the
 * thumbnail side once per holder. The layout's saved icon is hidden because this list never shows
 * it.
 */
package com.tortedex.beqbe.adapters;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.views.OtherProfileActivity;

public class FollowedAdapter extends RecyclerView.Adapter<FollowedAdapter.FollowedViewHolder> {

    private final Followeds followeds;
    private final int itemSize;
    private final com.bumptech.glide.request.RequestOptions imageOptions;

    public FollowedAdapter(Followeds followeds, int itemSize) {
        // With null the adapter shows no rows instead of failing on first access.
        if (followeds == null) {
            this.followeds = new Followeds();
        } else {
            this.followeds = followeds;
        }
        this.itemSize = itemSize;
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    class FollowedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        private SquareImageView thumbnailView;

        private FollowedViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.qube_title);
            thumbnailView = view.findViewById(R.id.imageView2);
            View savedIcon = view.findViewById(R.id.savedCube);
            // Hidden once at creation; bind never touches the icon, so it stays hidden after
            // recycling.
            savedIcon.setVisibility(View.GONE);

            // The cast requires imageView2 to sit inside a RelativeLayout in the shared layout.
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
            relativeLayoutParams.width = itemSize;
            relativeLayoutParams.height = itemSize;
            view.setOnClickListener(this);
        }

        @Override 
        public void onClick(View view) {
            // The position is read at tap time, so the profile opened matches the row's current
            // user.
            int position = getAdapterPosition();
            Followed followed = followeds.get(position);
            Intent intent = new Intent(view.getContext(), OtherProfileActivity.class);
            // The extras pass IS_MINE as false and the followed user's user_id under USER_ID.
            intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
            intent.putExtra("com.tortedex.beqbe.USER_ID", followed.user_id);
            view.getContext().startActivity(intent);
        }
    }

    @Override 
    public void onBindViewHolder(final FollowedViewHolder holder, int position) {
        Followed followed = followeds.get(position);
        holder.nameView.setText(followed.name);

        // No fallback drawable is set, so a null thumbnail makes Glide show the error drawable,
        // which is the default picture.
        com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide
                .with(holder.thumbnailView.getContext())
                .load(followed.thumbnail);
        request.apply(imageOptions);
        request.into(holder.thumbnailView);
    }

    @Override 
    public FollowedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.qube_list_item_2, parent, false);
        return new FollowedViewHolder(view);
    }

    @Override 
    public int getItemCount() {
        return followeds.size();
    }
    
}
