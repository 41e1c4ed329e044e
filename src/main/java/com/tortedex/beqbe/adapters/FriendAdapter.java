/*
 * Lists friends with a name and a round avatar, using one of two item layouts depending on each
 * friend's selected flag. getItemViewType maps selected to type 1 and onCreateViewHolder inflates
 * the matching layout, so the recycler reuses holders only within the same type. Avatars load
 * through Glide with one shared set of options.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;

public class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> {

    private final Friends friends;
    private final RequestOptions requestOptions;

    public FriendAdapter(Friends friends){
        super();
        this.friends = friends;
        // Built once and applied to every request: it caches the decoded resource on disk and
        // shows default_picture while loading or when the load fails.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendViewHolder holder, int position) {
        final Friend f = this.friends.get(position);
        holder.friendName.setText(f.name);
        // Loading into the same image view replaces any earlier Glide load for that view, so a
        // recycled holder doesn't end up showing the previous friend's picture.
        RequestBuilder<Drawable> requestBuilder = Glide.with(holder.friendImage.getContext()).load(f.thumbnail);
        requestBuilder.apply(this.requestOptions);
        requestBuilder.into(holder.friendImage);
    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (viewType != 1) { // not selected item
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.friend_item_selected, parent, false);
        }
        return new FriendViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return this.friends.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Flipping a friend's selected flag changes its type only when the item is rebound, for
        // example after notifyItemChanged, which then uses a holder from the other layout.
        return this.friends.get(position).selected ? 1 : 0;
    }

    public class FriendViewHolder extends RecyclerView.ViewHolder {

        final CircleImageView friendImage;
        final TextView friendName;

        public FriendViewHolder(@NonNull View itemView) {
            super(itemView);
            friendName = itemView.findViewById(R.id.friendNameTxt);
            friendImage = itemView.findViewById(R.id.friendImage);
        }

    }
}
