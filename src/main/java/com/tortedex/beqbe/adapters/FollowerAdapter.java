/*
 * Lists the user's followers as tiles with name and thumbnail in the shared qube_list_item_2
 * layout, and opens OtherProfileActivity for the tapped follower. A null Followers becomes an
 * empty list, so the adapter has a list to read from the start. Each holder fixes the thumbnail's
 * side to itemSize and hides the layout's saved icon once, because binding sets only the name and
 * the image.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Follower;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.views.OtherProfileActivity;

public class FollowerAdapter extends RecyclerView.Adapter<FollowerAdapter.FollowerViewHolder> {

    /**
     * Never null after construction, because the constructor substitutes an empty list.
     */
    private final Followers followers;
    private final int itemSize;
    private final com.bumptech.glide.request.RequestOptions imageOptions;

    public FollowerAdapter(Followers followers, int itemSize) {
        // A null input yields an adapter with zero rows.
        if (followers == null) {
            this.followers = new Followers();
        } else {
            this.followers = followers;
        }
        this.itemSize = itemSize;
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    class FollowerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        private SquareImageView thumbnailView;

        private FollowerViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.qube_title);
            thumbnailView = view.findViewById(R.id.imageView2);
            View savedIcon = view.findViewById(R.id.savedCube);
            // The saved icon belongs to the cube tiles that share this layout; it is hidden here
            // once, and bind leaves it hidden.
            savedIcon.setVisibility(View.GONE);

            // The cast depends on imageView2's parent in qube_list_item_2 being a RelativeLayout.
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
            relativeLayoutParams.width = itemSize;
            relativeLayoutParams.height = itemSize;
            view.setOnClickListener(this);
        }

        @Override 
        public void onClick(View view) {
            // The position is taken at tap time rather than at bind time, so it matches the row's
            // current follower.
            int position = getAdapterPosition();
            Follower follower = followers.get(position);
            Intent intent = new Intent(view.getContext(), OtherProfileActivity.class);
            // The profile is opened with IS_MINE set to false and the follower's user_id as
            // USER_ID.
            intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
            intent.putExtra("com.tortedex.beqbe.USER_ID", follower.user_id);
            view.getContext().startActivity(intent);
        }

    }

    @Override 
    public void onBindViewHolder(final FollowerViewHolder holder, int position) {
        Follower follower = followers.get(position);
        holder.nameView.setText(follower.name);

        // The image comes from the follower's thumbnail, with the default picture as placeholder
        // and on error, and also when thumbnail is null since no fallback is set.
        com.bumptech.glide.RequestBuilder<Drawable> request = Glide
                .with(holder.thumbnailView.getContext())
                .load(follower.thumbnail);
        request.apply(imageOptions);
        request.into(holder.thumbnailView);
    }

    @Override
    public FollowerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.qube_list_item_2, parent, false);
        return new FollowerViewHolder(view);
    }

    @Override 
    public int getItemCount() {
        return followers.size();
    }
    
}
