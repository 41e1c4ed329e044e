/*
 * Lists a cube's items (CubeViewIng) as swipeable square tiles and picks a layout and holder from
 * each item's type. The adapter also handles moves reported through MoveListener and deletes items
 * from a swipe-revealed delete area. It edits the CubeViewIngs it was given in place: onItemMove
 * swaps entries and the delete taps remove them, so the caller's collection reflects every move
 * and deletion. onBindViewHolder first hands each row's swipe layout to one shared
 * SwipeStateBinder and then lets the holder load its image. Taps on a tile's image go to
 * IngClickListener with the item and its current position.
 */
package com.tortedex.beqbe.adapters;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SquareImageView;
import com.tortedex.beqbe.customviews.SquareImageView2;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.customviews.SwipeStateBinder;
import com.tortedex.beqbe.itemtouch.MoveListener;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.CubeViewIngs;

import java.io.File;
import java.util.Collections;

public class CubeIngAdapter extends RecyclerView.Adapter<CubeIngAdapter.IngViewHolder> implements MoveListener {
    private final IngClickListener listener;
    /**
     * One binder is shared by all rows, and onBindViewHolder gives it each row's layout together
     * with a key built from the item.
     */
    private final SwipeStateBinder swipeHelper = new SwipeStateBinder();
    private final CubeViewIngs ings;
    /**
     * Side length written into each tile image's layout params in the holder constructors.
     */
    private final int itemSize;
    private final com.bumptech.glide.request.RequestOptions imageOptions;



    /**
     * Receives the tapped item and its adapter position as read at tap time.
     */
    public interface IngClickListener {
        void onItemClick(final CubeViewIng ing, final int position);
    }


    public CubeIngAdapter(CubeViewIngs ings, int itemSize, IngClickListener listener) {
        this.listener = listener;
        this.ings = ings;
        this.itemSize = itemSize;

        // ALL keeps both the source data and the decoded result in the disk cache, and the default
        // picture covers loading and failure.
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Adjacent swaps move one item while shifting the others by one. For example, moving 1 to
        // 3 swaps (1,2) and then (2,3), so the item ends at 3 and the old items at 2 and 3 move to
        // 1 and 2, which matches what notifyItemMoved animates.
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(ings, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(ings, i, i - 1);
            }
        }

        notifyItemMoved(fromPosition, toPosition);

        // Returning true reports the move as accepted.
        return true;
    }
    
    class IngViewHolder extends RecyclerView.ViewHolder {
        final SwipeRevealLayout swipeLayout;
        
        IngViewHolder(View view) {
            super(view);
            swipeLayout = view.findViewById(R.id.swipe_layout);
        }

        /**
         * The base bind loads nothing, and the holders that show images override it.
         */
        public void bind (CubeViewIng item) {

        }
    }
    
    class SimpleIngViewHolder extends IngViewHolder {
        private final SquareImageView imageView;
        private final FrameLayout deleteLayout;

        private SimpleIngViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.cubeIngImg);

            // The cast requires cubeIngImg to sit inside a FrameLayout in the audio and text
            // layouts.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            // Set once in the constructor, so every tile from this holder keeps this fixed size
            // whatever item it is later bound to.
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;

            deleteLayout = itemView.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    // A row already being removed has no position; a second tap on it is ignored.
                    if (position == RecyclerView.NO_POSITION) return;
                    ings.remove(position);
                    // Notifying a single removal lets RecyclerView animate just this row and
                    // renumber the rows after it.
                    CubeIngAdapter.this.notifyItemRemoved(position);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it reflects any moves and removals
                    // since the row was bound.
                    final int position = getAdapterPosition();
                    listener.onItemClick(ings.get(position), position);
                }
            });
        }

        /**
         * Audio and text tiles load no image, so they keep whatever their layout shows.
         */
        @Override
        public void bind (CubeViewIng item) {

        }
    }
    
    class VideoIngViewHolder extends IngViewHolder {
        private final SquareImageView2 imageView;
        private final FrameLayout deleteLayout;

        private VideoIngViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.cubeIngImg);

            // Unlike the other layouts, the video layout places the image inside a RelativeLayout,
            // so its params are cast to that type.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;

            deleteLayout = itemView.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ings.remove(position);
                    CubeIngAdapter.this.notifyItemRemoved(position);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    listener.onItemClick(ings.get(position), position);
                }
            });
        }

        @Override
        public void bind(final CubeViewIng ing) {
            // Source order is the thumbnail URL first, then the local file path, and otherwise no
            // image at all.
            if (!TextUtils.isEmpty(ing.thumbnail)) {
                com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(itemView.getContext())
                        .load(ing.thumbnail);
                request.apply(imageOptions);
                request.into(imageView);
            }
            else if (!TextUtils.isEmpty(ing.filePath)) {
                // The File wrapper turns the path back into a plain path string for Glide.
                com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(itemView.getContext())
                        .load(new File(ing.filePath).getPath());
                request.apply(imageOptions);
                request.into(imageView);
            }
            else {
                // Clearing cancels any load still pending for this view, so a recycled tile cannot
                // later receive the previous item's image.
                com.bumptech.glide.Glide.with(itemView.getContext())
                        .clear(imageView);
                // Only types up to 2 get the default picture; this holder also serves types the
                // switch does not list, such as 5, and those stay blank after the clear.
                if (ing.type <= 2) {
                    imageView.setImageResource(R.drawable.default_picture);
                }
            }
        }
    }
    
    class ImageIngViewHolder extends IngViewHolder {
        private final SquareImageView2 imageView;
        private final FrameLayout deleteLayout;

        private ImageIngViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.cubeIngImg);

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            layoutParams.width = itemSize;
            layoutParams.height = itemSize;

            deleteLayout = itemView.findViewById(R.id.delete_layout);
            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) return;
                    ings.remove(position);
                    CubeIngAdapter.this.notifyItemRemoved(position);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int position = getAdapterPosition();
                    listener.onItemClick(ings.get(position), position);
                }
            });
        }

        @Override
        public void bind(final CubeViewIng ing) {
            // Follows the same order as the video tile: thumbnail, then file path, then clear.
            if (!TextUtils.isEmpty(ing.thumbnail)) {
                com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(itemView.getContext())
                        .load(ing.thumbnail);
                request.apply(imageOptions);
                request.into(imageView);
            }
            else if (!TextUtils.isEmpty(ing.filePath)) {
                // Here the raw path string goes straight to Glide.
                com.bumptech.glide.RequestBuilder<Drawable> request = com.bumptech.glide.Glide.with(itemView.getContext())
                        .load(ing.filePath);
                request.apply(imageOptions);
                request.into(imageView);
            }
            else {
                com.bumptech.glide.Glide.with(itemView.getContext())
                        .clear(imageView);
                if (ing.type <= 2) {
                    imageView.setImageResource(R.drawable.default_picture);
                }
            }
        }
    }

    @Override 
    public IngViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        IngViewHolder instance;
        View view;

        // The view type is the item's type: 2 is video, 3 is audio, 4 is text, and 1 or any other
        // value uses the image layout.
        switch(viewType) {
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.swipe_reveal_layout_video, parent, false);
                instance = new VideoIngViewHolder(view);
                break;

            case 3:
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.swipe_reveal_layout_audio, parent, false);
                instance = new SimpleIngViewHolder(view);
                break;

            case 4:
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.swipe_reveal_layout_text, parent, false);
                instance = new SimpleIngViewHolder(view);
                break;

            case 1:
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.swipe_reveal_layout, parent, false);
                instance = new ImageIngViewHolder(view);
                break;

            default:
                view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.swipe_reveal_layout, parent, false);
                instance = new ImageIngViewHolder(view);

        }
        return instance;
    }


    @Override
    public void onBindViewHolder(final IngViewHolder holder, int position) {
        CubeViewIng item = ings.get(position);
        // The swipe state key is the item's hashCode as a string, so two items with equal hash
        // codes share one key.
        swipeHelper.bind(holder.swipeLayout, String.valueOf(item.hashCode()));
        holder.bind(item);
    }

    @Override 
    public int getItemViewType(int position) {
        // Returning the item's type lets onCreateViewHolder choose the matching layout and holder.
        return ings.get(position).type;
    }

    @Override 
    public int getItemCount() {
        return ings.size();
    }
}
