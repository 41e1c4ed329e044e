/*
 * Shows creations in a grid of qube_list_item_2 cells with square thumbnails of a fixed size, and
 * opens the cube web view activity when a cell is tapped. The list, the cell size and the current
 * user's id come from the constructor. Each bind sets the title, the saved icon and the default
 * picture. The click handler reads the creation at the holder's position at the moment of the tap.
 */
package com.tortedex.beqbe.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.views.CubeActivityWebView;

/**
 * Grid of creations; tapping opens the cube web view, which looks the creation up by its id.
 */
public class CreationsAdapter extends RecyclerView.Adapter<CreationsAdapter.CreationViewHolder> {

    private final Creations creations;
    /**
     * Compared with each creation's creator to decide whether the saved icon shows.
     */
    private final int userId;
    /**
     * Side length, in pixels, given to each thumbnail's width and height when a holder is created.
     */
    private final int itemSize;

    public CreationsAdapter(Creations creations, int itemSize, int userId) {
        this.creations = creations;
        this.itemSize = itemSize;
        this.userId = userId;
    }

    class CreationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        private SquareImageView thumbnailView;
        private AppCompatImageView savedIcon;

        private CreationViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.qube_title);
            thumbnailView = view.findViewById(R.id.imageView2);
            savedIcon = view.findViewById(R.id.savedCube);

            // The cast requires the thumbnail's parent in this layout to be a RelativeLayout.
            // Setting both sizes before the first layout pass makes every cell the same square.
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) thumbnailView.getLayoutParams();
            relativeLayoutParams.width = itemSize;
            relativeLayoutParams.height = itemSize;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the item's position when it is tapped, not the position it
            // had when bound. It stays correct after items have moved.
            Creation creation = creations.get(getAdapterPosition());
            Intent i = new Intent(view.getContext(), CubeActivityWebView.class);
            // Both the id and the whole creation are sent. putExtra accepts the creation only
            // because Creation is Serializable or Parcelable.
            i.putExtra("com.tortedex.beqbe.CUBE_ID", creation.id);
            i.putExtra("com.tortedex.beqbe.CUBE", creation);
            view.getContext().startActivity(i);
        }
    }

    @Override
    public void onBindViewHolder(final CreationViewHolder holder, int position) {
        Creation creation = creations.get(position);
        holder.titleView.setText(creation.name);

        // Like CubeListAdapter, the icon marks the current user's own creations that are not public.
        if (!creation.is_public && creation.creator_user_id == userId) {
            holder.savedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.savedIcon.setVisibility(View.GONE);
        }
        // A creation carries no thumbnail.
        holder.thumbnailView.setImageResource(R.drawable.default_picture);
    }

    @Override
    public CreationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.qube_list_item_2, parent, false);
        return new CreationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return creations.size();
    }

}
