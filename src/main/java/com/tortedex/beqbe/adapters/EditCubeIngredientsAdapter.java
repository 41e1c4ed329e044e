/*
 * Drives the cube-editing list as a RecyclerView adapter over one ArrayList of Ingredient rows.
 * Position 0 is treated as the header (cube image, title, subtitle). Every later position is an
 * ingredient shown by a holder chosen from the row's kind string via getItemViewType and
 * onCreateViewHolder. Each non-header holder gets its swipe state bound by SwipeStateBinder and
 * forwards taps and deletions to an IngredientActionListener, which decides what to open or
 * delete. Drag reordering arrives through onItemMove, which swaps rows and renumbers gap and
 * position fields; the header holder writes typed text back into adapter fields exposed by the
 * getters.
 */
package com.tortedex.beqbe.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Optional;

import com.bumptech.glide.Glide;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.SimpleWaveformView;
import com.tortedex.beqbe.customviews.SwipeRevealLayout;
import com.tortedex.beqbe.customviews.SwipeStateBinder;
import com.tortedex.beqbe.itemtouch.MoveListener;
import com.tortedex.beqbe.model.CheapSoundFile;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Gallery;
import com.tortedex.beqbe.model.GalleryItem;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.ListingItems;
import com.tortedex.beqbe.utils.ContentTypes;
import com.tortedex.beqbe.utils.SoundFileTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements MoveListener so onItemMove can be called to reorder rows in place.
 */
public class EditCubeIngredientsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MoveListener {
    /**
     * Given each non-header row's swipe layout in onBindViewHolder, keyed by the ingredient's
     * hashCode as a string.
     */
    private final SwipeStateBinder swipeHelper = new SwipeStateBinder();
    /**
     * Single source of rows; getIngredients returns this same list object, so changes made through
     * it are changes to the adapter's data.
     */
    private ArrayList<Ingredient> ingredients = new ArrayList<>();
    /**
     * Receives every row action; updateGapsAndPositions and the header's image handler check it
     * for null before calling.
     */
    private final IngredientActionListener listener;

    /**
     * Looked up by the holders for galleries and listings matched on an ingredient's element_id.
     */
    private final Cube cube;

    /**
     * Shared Glide options: DiskCacheStrategy.ALL caches both the fetched data and the decoded
     * result, and default_picture is shown while loading and on error.
     */
    private final com.bumptech.glide.request.RequestOptions imageOptions;

    /**
     * Last header EditText that gained focus; losing focus does not reset it.
     */
    private EditText focusedEdit;
    /**
     * Kept current by TitleTextWatcher on every text change in the header edits; both stay null
     * until the header is bound or typed into.
     */
    private String cubeTitleText;
    private String cubeSubtitleText;
    /**
     * Passed through unchanged to CubeListAdapter when a related-cubes row builds its nested grid.
     */
    private final int relatedItemSize, userId;

    public EditCubeIngredientsAdapter(Cube cube, IngredientActionListener listener, int relatedItemSize, int userId) {
        super();
        this.listener = listener;
        this.imageOptions = new com.bumptech.glide.request.RequestOptions()
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);
        this.relatedItemSize = relatedItemSize;
        this.userId = userId;

        // A null cube leaves the list empty; the cube's own list is copied into a new ArrayList,
        // so adding or removing rows here does not change cube.ingredients.
        if (cube != null)
            ingredients.addAll(cube.ingredients);
        this.cube = cube;
    }

    public String getCubeTitleText() {
        return cubeTitleText;
    }

    // Sets the gap of the ingredient that landed at index and renumbers the positions within that gap.
    private void updateGapsAndPositions(int index) {
        Ingredient movedIngredient = ingredients.get(index);
        // Index 1 is the first row under the header, so the moved row starts gap 1 at position 0
        // and every other gap-1 row from index 2 on is numbered 1, 2, and so on in list order. For
        // example, rows at indexes 2 to 4 with gaps 1,2,1 get positions 1 and 2 on the gap-1 rows
        // while the gap-2 row is untouched.
        if (index == 1) {
            movedIngredient.gap = 1;
            movedIngredient.position = 0;
            int position = 1;

            // Starts at 2 to skip both the header and the moved row, which already holds position
            // 0.
            for (int i = 2; i < this.ingredients.size(); i++){
                if (ingredients.get(i).gap == 1){
                    ingredients.get(i).position = position;
                    position++;
                }
            }
        }
        else{
            // Otherwise the row takes the gap of the row above. All rows in that gap, the moved
            // row included, are then numbered from 0 in list order. For example, gaps 2,2,2 become
            // positions 0,1,2.
            movedIngredient.gap = ingredients.get(index - 1).gap;
            int position = 0;
            // Starts at 1 to skip the header; the moved row is included because its gap now equals
            // the one being renumbered.
            for (int i = 1; i < this.ingredients.size(); i++){

                if (ingredients.get(i).gap == movedIngredient.gap){
                    ingredients.get(i).position = position;
                    position++;
                }
            }
        }
        // Called once after renumbering, so the listener sees the final gap and position values.
        if (listener != null)
            listener.onIngredientsChanged();
    }

    public ArrayList<Ingredient> getIngredients() {
        return ingredients;
    }

    public EditText getFocusedEdit() {
        return focusedEdit;
    }

    public String getCubeSubtitleText() {
        return cubeSubtitleText;
    }

    /**
     * True only when a gallery with this id exists and holds at least one file; a null gallery
     * list counts as no files.
     */
    private boolean hasGalleryFiles(final int galleryId) {
        if (cube.galleries == null)
            return false;
        for (GalleryItem item : cube.galleries) {
            if (item.gallery.id == galleryId && item.gallery.file_names.size() > 0)
                return true;
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        RecyclerView.ViewHolder vh;
        // View type numbers come from getItemViewType. Type 3 and the default case inflate the
        // same layout but use different holders, and DefaultViewHolder treats the thumbnail as
        // optional.
        switch (viewType) {
            case 0: // header
                View headerV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_header, parent, false);
                vh = new EditCubeHeaderViewHolder(headerV);
                break;
            case 1: // text
                View textV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_text, parent, false);
                vh = new IngTextViewHolder(textV);
                break;
            case 2: // video
                View videoV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_video, parent, false);
                vh = new IngVideoViewHolder(videoV);
                break;
            case 3: // image
                View imgV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient, parent, false);
                vh = new IngImgViewHolder(imgV);
                break;
            case 4: // audio
                View audioV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_audio, parent, false);
                vh = new IngAudioViewHolder(audioV);
                break;
            case 5: // related
                View relatedV = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient_related, parent, false);
                vh = new RelatedViewHolder(relatedV);
                break;
            // Type 6 and any unknown value fall through to the generic holder.
            case 6: // plain simple, generic
            default:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cube_ingredient, parent, false);
                vh = new DefaultViewHolder(v);
                break;
        }
        return vh;
    }

    public void setIngredients(List<Ingredient> newIngredients) {
        Ingredient header = null;
        // When the new list does not start with a header row, the current row 0 is kept and put
        // back in front; when it does, the new header replaces the old one. get(0) throws on an
        // empty newIngredients list.
        if (!"header".equals(newIngredients.get(0).kind)) {
            header = ingredients.get(0);
        }
        // The header reference is taken before clearing, since clear() would otherwise lose it.
        ingredients.clear();
        if (header != null)
            ingredients.add(header);
        ingredients.addAll(newIngredients);
        // A full refresh rebinds every row, including the header, whose bind writes its title into
        // the edits.
        notifyDataSetChanged();
    }

    public void addIngredient(Ingredient ingredient) {
        // Appends after every existing row, so the new ingredient always lands at the last index,
        // which is the position reported to the RecyclerView.
        ingredients.add(ingredient);
        int index = ingredients.size() - 1;
        notifyItemInserted(index);
    }

    public void removeIngredient(Ingredient ingredient, int index) {
        // Removes the first element equal to the given object; index is used only for the
        // notification, so it must be the row's current adapter position for the animation to
        // match.
        ingredients.remove(ingredient);
        notifyItemRemoved(index);
    }

    public void setHeaderImage(String filePath) {
        // Writes to row 0 on the assumption that it is the header; the header's bind gives
        // filePath priority over the asset.
        ingredients.get(0).filePath = filePath;
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return ingredients.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header holder is bound without swipe state; every other holder gets its swipe layout
        // registered before its content is bound. Two ingredients with the same hashCode share one
        // swipe key.
        final Ingredient ingredient = ingredients.get(position);
        if (holder instanceof IngAudioViewHolder) {
            swipeHelper.bind(((IngAudioViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngAudioViewHolder)holder).bind(ingredient);
        } else if (holder instanceof EditCubeHeaderViewHolder) {
            ((EditCubeHeaderViewHolder) holder).bind(ingredient);
        } else if (holder instanceof IngTextViewHolder) {
            swipeHelper.bind(((IngTextViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngTextViewHolder) holder).bind(ingredient);
        } else if (holder instanceof IngVideoViewHolder) {
            swipeHelper.bind(((IngVideoViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngVideoViewHolder) holder).bind(ingredient);
        } else if (holder instanceof IngImgViewHolder) {
            swipeHelper.bind(((IngImgViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((IngImgViewHolder) holder).bind(ingredient);
        } else if (holder instanceof RelatedViewHolder) {
            swipeHelper.bind(((RelatedViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((RelatedViewHolder) holder).bind(ingredient);
        } else if (holder instanceof DefaultViewHolder) {
            swipeHelper.bind(((DefaultViewHolder) holder).swipeLayout, String.valueOf(ingredient.hashCode()));
            ((DefaultViewHolder) holder).bind(ingredient);
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves that start or end at position 0 are refused, so the header never leaves the top
        // and nothing is dropped above it.
        if (fromPosition != 0 && toPosition != 0) {
            // Adjacent swaps shift the rows in between by one step. Moving 1 to 3 in [H,a,b,c]
            // swaps 1 and 2, then 2 and 3, giving [H,b,c,a].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(ingredients, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(ingredients, i, i - 1);
                }
            }
            // The RecyclerView is told about the move before the gaps are recomputed; the gap and
            // position fields are not shown by any holder, so no rebind is needed.
            notifyItemMoved(fromPosition, toPosition);
            // toPosition now holds the dragged row, which is the row whose gap is taken from its
            // neighbour.
            updateGapsAndPositions(toPosition);
            return true;
        } else
            return false;
    }

    @Override
    public int getItemViewType(int position) {
        Ingredient ingredient = ingredients.get(position);
        // Maps the kind string to the type numbers used by onCreateViewHolder; "carousel" gets the
        // image row. A null or unknown kind yields 6, because the literal's equals returns false
        // for null.
        if ("header".equals(ingredient.kind))
            return 0;
        else if ("text".equals(ingredient.kind))
            return 1;
        else if ("video".equals(ingredient.kind))
            return 2;
        else if ("carousel".equals(ingredient.kind))
            return 3;
        else if ("audio".equals(ingredient.kind))
            return 4;
        else if ("related-qubes".equals(ingredient.kind))
            return 5;
        else
            return 6;
    }

    /**
     * Image row: loads a thumbnail from a local path or from the cube's gallery and routes taps
     * and deletion to the listener.
     */
    class IngImgViewHolder extends RecyclerView.ViewHolder {

        TextView ingredientTitle;

        AppCompatImageView thumb;

        SwipeRevealLayout swipeLayout;

        private IngImgViewHolder(View itemView) {
            super(itemView);
            // Fills the fields through the generated binding and attaches its click handlers.
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title))
                ingredientTitle.setText(ingredient.title);

            // && binds tighter than ||, so the local file wins when filePath is set and either
            // updateMedia is true or the gallery has no files. For example, filePath set,
            // updateMedia false and a gallery holding two files goes to the gallery branch, which
            // shows the first file.
            if (!TextUtils.isEmpty(ingredient.filePath) && ingredient.updateMedia
                    || !TextUtils.isEmpty(ingredient.filePath) && !hasGalleryFiles(ingredient.element_id)) {
                com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(ingredient.filePath);
                request.apply(imageOptions);
                request.into(thumb);
            } else {
                // The first matching gallery with files supplies the image, and the loop stops
                // there.
                if (cube.galleries != null) {
                    for (GalleryItem item : cube.galleries) {
                        if (item.gallery.id == ingredient.element_id && item.gallery.file_names.size() > 0) {
                            com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(item.gallery.file_names.get(0).getOriginalUrl());
                            request.apply(imageOptions);
                            request.into(thumb);
                            break;
                        }
                    }
                } else {
                    // Clearing cancels any pending Glide load for this recycled view before the
                    // default picture is set, so an older request cannot overwrite it.
                    Glide.with(itemView.getContext()).clear(thumb);
                    thumb.setImageResource(R.drawable.default_picture);
                }
            }
        }

        /**
         * A matching gallery with more than one file shows a warning and opens nothing. A gallery
         * with exactly one file is handed to the listener, and no match passes a null gallery.
         */
        void onIngImageClicked() {
            int position = getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            Gallery gallery = null;
            if (cube.galleries != null) {
                for (GalleryItem item : cube.galleries) {
                    if (item.gallery.id == ingredient.element_id && item.gallery.file_names.size() > 0) {
                        if (item.gallery.file_names.size() > 1) {
                            listener.showMultipleImagesWarning();
                            return;
                        }
                        gallery = item.gallery;
                        break;
                    }
                }
            }

            // The same flag test as deletion picks openSavedImage when isNew is false and id is 0,
            // and openNewImage otherwise.
            if (!ingredient.isNew && ingredient.id == 0)
                listener.openSavedImage(ingredient, gallery, position);
            else
                listener.openNewImage(ingredient, gallery, position);
        }

        /**
         * Routes to removeNewIngredient when isNew is false and id is 0, and to deleteIngredient
         * otherwise; this method does not change the list itself.
         */
        void onIngDeleted() {
            int position = getAdapterPosition();
            // A row already being removed has no position; a second tap on it is ignored.
            if (position == RecyclerView.NO_POSITION) return;
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.removeNewIngredient(ingredient, position);
            else
                listener.deleteIngredient(ingredient, position);
        }
    }

    class IngVideoViewHolder extends RecyclerView.ViewHolder {

        TextView ingredientTitle;

        AppCompatImageView thumb;

        SwipeRevealLayout swipeLayout;

        private IngVideoViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Preview source order: local filePath first, then a URL built from text through
         * getOriginalUrl, otherwise the default picture.
         */
        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title))
                ingredientTitle.setText(ingredient.title);

            if (!TextUtils.isEmpty(ingredient.filePath)) {
                com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(ingredient.filePath);
                request.apply(imageOptions);
                request.into(thumb);
            } else if (!TextUtils.isEmpty(ingredient.text)) {
                com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(ingredient.getOriginalUrl(ingredient.text));
                request.apply(imageOptions);
                request.into(thumb);
            } else {
                // Cancels any request still attached to this recycled view so it cannot replace
                // the default picture later.
                Glide.with(itemView.getContext()).clear(thumb);
                thumb.setImageResource(R.drawable.default_picture);
            }
        }

        /**
         * Passes no gallery to openSavedImage; the other case goes to openImageEditor.
         */
        void onIngImageClicked() {
            int position = getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.openSavedImage(ingredient, null, position);
            else
                listener.openImageEditor(ingredient, position);
        }

        void onIngDeleted() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.removeNewIngredient(ingredient, position);
            else
                listener.deleteIngredient(ingredient, position);
        }
    }

    class IngTextViewHolder extends RecyclerView.ViewHolder {

        TextView ingredientTitle;

        TextView ingredientContent;

        SwipeRevealLayout swipeLayout;

        private IngTextViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            // An empty title is written as an empty string, so this row never shows another row's
            // title.
            if (!TextUtils.isEmpty(ingredient.title))
                ingredientTitle.setText(ingredient.title);
            else
                ingredientTitle.setText("");

            // The text is parsed as HTML. From API 24 the overload with FROM_HTML_MODE_LEGACY is
            // used, and older versions use the one-argument form.
            if (!TextUtils.isEmpty(ingredient.text)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ingredientContent.setText(Html.fromHtml(ingredient.text, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    ingredientContent.setText(Html.fromHtml(ingredient.text));
                }
                // LinkMovementMethod makes links in the parsed HTML respond to taps.
                ingredientContent.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                ingredientContent.setText("");
            }
        }

        void onIngImageClicked() {
            int position = getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.openSavedImage(ingredient, null, position);
            else
                listener.openImageEditor(ingredient, position);
        }

        void onIngDeleted() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.removeNewIngredient(ingredient, position);
            else
                listener.deleteIngredient(ingredient, position);
        }
    }

    /**
     * Audio row: fetches the audio file through Glide, turns it into a waveform and routes taps
     * and deletion to the listener.
     */
    class IngAudioViewHolder extends RecyclerView.ViewHolder {

        TextView ingredientTitle;

        SimpleWaveformView cubeIngAudio;

        ProgressBar loadingAudio;

        SwipeRevealLayout swipeLayout;

        private IngAudioViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title))
                ingredientTitle.setText(ingredient.title);

            // The spinner is shown before any loading starts; showWaveform hides it again once a
            // waveform is set.
            loadingAudio.setVisibility(View.VISIBLE);
            // A local path is loaded as a File, while a remote source is built from text through
            // getOriginalUrl.
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                com.bumptech.glide.RequestBuilder<File> request = Glide.with(itemView.getContext())
                        .asFile();
                // asFile makes Glide deliver a File, which SoundFileTarget reads into a
                // CheapSoundFile and reports through onSoundFileLoaded.
                request.load(new File(ingredient.filePath));
                request.apply(imageOptions);
                request.into(new SoundFileTarget(){
                    @Override
                    public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                        super.onResourceReady(resource, transition);
                    }

                    @Override
                    public void onSoundFileLoaded(CheapSoundFile soundFile) {
                        super.onSoundFileLoaded(soundFile);
                        showWaveform(soundFile);
                    }
                });
                loadingAudio.setVisibility(View.GONE);
            } else if (!TextUtils.isEmpty(ingredient.text)) {
                com.bumptech.glide.RequestBuilder<File> request = Glide.with(itemView.getContext())
                        .asFile();
                request.load(ingredient.getOriginalUrl(ingredient.text));
                request.apply(imageOptions);
                request.into(new SoundFileTarget(){
                    @Override
                    public void onResourceReady(File resource, com.bumptech.glide.request.transition.Transition<? super File> transition) {
                        super.onResourceReady(resource, transition);
                    }

                    @Override
                    public void onSoundFileLoaded(CheapSoundFile soundFile) {
                        super.onSoundFileLoaded(soundFile);
                        showWaveform(soundFile);
                    }
                });
                loadingAudio.setVisibility(View.GONE);
            } else {
                loadingAudio.setVisibility(View.GONE);
            }
        }

        /**
         * Posts to the main looper so the waveform and spinner are updated on the UI thread,
         * whatever thread delivered the sound file.
         */
        private void showWaveform(final CheapSoundFile file) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cubeIngAudio.setAudioFile(file);
                    loadingAudio.setVisibility(View.GONE);
                }
            });
        }

        void onIngImageClicked() {
            int position = getAdapterPosition();
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.openSavedImage(ingredient, null, position);
            else
                listener.openImageEditor(ingredient, position);
        }

        void onIngDeleted() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.removeNewIngredient(ingredient, position);
            else
                listener.deleteIngredient(ingredient, position);
        }
    }

    class RelatedViewHolder extends RecyclerView.ViewHolder {

        TextView ingredientTitle;

        SwipeRevealLayout swipeLayout;

        RecyclerView recycler;

        private RelatedViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        /**
         * Shows the attached cubes of one listing in a nested grid.
         */
        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title))
                ingredientTitle.setText(ingredient.title);

            // Collects attached_qube from every entry of the first listing whose id matches
            // element_id; without a match the grid is empty. cube.listings must not be null here.
            Cubes cubes = new Cubes();
            for (ListingItems listing : cube.listings) {
                if (listing.listing.id == ingredient.element_id) {
                    for (int i=0; i < listing.listing.qubes.size(); i++) {
                        cubes.add(listing.listing.qubes.get(i).attached_qube);
                    }
                    break;
                }
            }
            // A new adapter and layout manager are installed on every bind, so a recycled row
            // replaces any grid left from its previous ingredient.
            CubeListAdapter adapter = new CubeListAdapter(cubes, relatedItemSize, userId);
            // Fixed at three columns.
            GridLayoutManager layoutManager = new GridLayoutManager(recycler.getContext(), 3);
            recycler.setLayoutManager(layoutManager);
            recycler.setItemAnimator(new DefaultItemAnimator());
            recycler.setAdapter(adapter);
        }

        void onIngDeleted() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.removeNewIngredient(ingredient, position);
            else
                listener.deleteIngredient(ingredient, position);
        }
    }

    /**
     * Header row: the cube image plus title and subtitle labels that each swap with an EditText
     * for editing.
     */
    class EditCubeHeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * One watcher class serves both EditTexts; viewId decides which adapter field receives the
         * text.
         */
        private class TitleTextWatcher implements TextWatcher {

            private final int viewId;

            public TitleTextWatcher(final int viewId) {
                this.viewId = viewId;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* do nothing */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including text set programmatically in bind, so the
                // adapter fields follow the bound values as well as typing.
                if (viewId == R.id.cubeSubTitleEdit) {
                    cubeSubtitleText = s.toString();
                }
                else if (viewId == R.id.cubeTitleEdit) {
                    cubeTitleText = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            /* do nothing */
            }
        }

        /**
         * Label and EditText pairs: only one of each pair is meant to be visible, and the click
         * handlers swap them.
         */
        AppCompatImageView cubeImage;

        TextView cubeTitle;
        EditText cubeTitleEdit;

        TextView cubeSubtitle;
        EditText cubeSubtitleEdit;

        private EditCubeHeaderViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            // Records which edit gained focus last so callers can reach it through getFocusedEdit.
            cubeTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        focusedEdit = cubeTitleEdit;
                }
            });

            cubeSubtitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b)
                        focusedEdit = cubeSubtitleEdit;
                }
            });

            // Attached once per holder; a recycled header holder keeps the same watchers.
            cubeTitleEdit.addTextChangedListener(new TitleTextWatcher(R.id.cubeTitleEdit));
            cubeSubtitleEdit.addTextChangedListener(new TitleTextWatcher(R.id.cubeSubTitleEdit));
        }

        public void bind(Ingredient ingredient) {
            // Image source order: the row's own filePath, then the asset's filePath, then the
            // asset's max-size URL, loaded only when its thumb URL is non-empty.
            if (!TextUtils.isEmpty(ingredient.filePath)) {
                com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(ingredient.filePath);
                request.apply(imageOptions);
                request.into(cubeImage);
            } else if (ingredient.asset != null) {
                if (!TextUtils.isEmpty(ingredient.asset.filePath)) {
                    com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(ingredient.asset.filePath);
                    request.apply(imageOptions);
                    request.into(cubeImage);
                } else if (!TextUtils.isEmpty(ingredient.asset.getThumbUrl())) {
                    com.bumptech.glide.RequestBuilder<Drawable> request = Glide.with(itemView.getContext()).load(ingredient.asset.getMaxUrl());
                    request.apply(imageOptions);
                    request.into(cubeImage);
                }
            }

            // Empty values leave the current label and edit text unchanged.
            if (!TextUtils.isEmpty(ingredient.text)) {
                cubeSubtitle.setText(ingredient.text);
                cubeSubtitleEdit.setText(ingredient.text);
            }
            if (!TextUtils.isEmpty(ingredient.title)) {
                cubeTitle.setText(ingredient.title);
                cubeTitleEdit.setText(ingredient.title);
            }
        }

        void onCubeSubtitleClicked() {
            // Copies any typed title into the label first, so closing the title editor shows the
            // latest text.
            if (!TextUtils.isEmpty(cubeTitleEdit.getText())) {
                cubeTitle.setText(cubeTitleEdit.getText());
            }
            // The title editor is closed only if it is showing, which keeps at most one of the two
            // editors open.
            if (cubeTitleEdit.isShown()) {
                cubeTitleEdit.setVisibility(View.GONE);
                cubeTitle.setVisibility(View.VISIBLE);
            }
            // Swaps the subtitle label for its editor and focuses it before the keyboard is
            // requested.
            cubeSubtitle.setVisibility(View.GONE);
            cubeSubtitleEdit.setVisibility(View.VISIBLE);
            cubeSubtitleEdit.requestFocus();
            // toggleSoftInput with SHOW_FORCED brings up the keyboard for the focused editor.
            InputMethodManager imm = (InputMethodManager) cubeSubtitleEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
            }
            // Deferred with post so the cursor is placed at the end after the editor is laid out.
            cubeSubtitleEdit.post(new Runnable() {
                @Override
                public void run() {
                    cubeSubtitleEdit.setSelection(cubeSubtitleEdit.getText().length());
                }
            });
        }

        /**
         * Mirror of onCubeSubtitleClicked with the roles swapped: keeps the subtitle text, closes
         * its editor, then opens the title editor.
         */
        void onCubeTitleClicked() {
            if (!TextUtils.isEmpty(cubeSubtitleEdit.getText())) {
                cubeSubtitle.setText(cubeSubtitleEdit.getText());
            }
            if (cubeSubtitleEdit.isShown()) {
                cubeSubtitleEdit.setVisibility(View.GONE);
                cubeSubtitle.setVisibility(View.VISIBLE);
            }
            cubeTitle.setVisibility(View.GONE);
            cubeTitleEdit.setVisibility(View.VISIBLE);
            cubeTitleEdit.requestFocus();
            InputMethodManager imm = (InputMethodManager) cubeTitleEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
            }
            cubeTitleEdit.post(new Runnable() {
                @Override
                public void run() {
                    cubeTitleEdit.setSelection(cubeTitleEdit.getText().length());
                }
            });
        }

        /**
         * Only forwards to the listener; the chosen image comes back through setHeaderImage.
         */
        void onSelectCubeImageClicked() {
            if (listener != null)
                listener.onSelectCubeImage();
        }
    }

    /**
     * Fallback row for kinds without a dedicated holder: shows the title and, when the layout has
     * one, a kind icon.
     */
    class DefaultViewHolder extends RecyclerView.ViewHolder {

        TextView ingredientTitle;

        AppCompatImageView thumb;

        SwipeRevealLayout swipeLayout;

        /**
         * Kept as the context source for the toast in onIngImageClicked.
         */
        View rootView;

        private DefaultViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            ButterKnife.bind(this, itemView);
        }

        public void bind(Ingredient ingredient) {
            if (!TextUtils.isEmpty(ingredient.title))
                ingredientTitle.setText(ingredient.title);

            // thumb is null when the layout has no cubeIngImg, since the binding looks it up
            // optionally.
            if (thumb == null)
                return;

            // CENTER shows the icon at its own size without scaling.
            thumb.setScaleType(ImageView.ScaleType.CENTER);

            // Audio and music kinds share one icon; kinds not listed here keep whatever image the
            // view already has.
            if (ContentTypes.TYPE_AUDIO.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_audio);
            }
            else if (ContentTypes.TYPE_MUSIC.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_audio);
            }
            else if (ContentTypes.TYPE_RRSS.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_rrss);
            }
            else if (ContentTypes.TYPE_GOOGLE_MAP.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_map);
            }
            else if (ContentTypes.TYPE_SLIDESHARE.equals(ingredient.kind)) {
                thumb.setImageResource(R.drawable.ic_slideshare);
            }
        }

        @Optional
        void onIngImageClicked() {
            Toast.makeText(rootView.getContext(), R.string.error_unavailable_to_edit, Toast.LENGTH_LONG).show();
        }

        /**
         * Deletion follows the same isNew and id routing as the other rows.
         */
        void onIngDeleted() {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Ingredient ingredient = ingredients.get(position);
            if (!ingredient.isNew && ingredient.id == 0)
                listener.removeNewIngredient(ingredient, position);
            else
                listener.deleteIngredient(ingredient, position);
        }
    }

    /**
     * Callbacks for row actions; each index is the row's adapter position when the action
     * happened, and the header position 0 is never passed for deletion.
     */
    public interface IngredientActionListener {
        void onSelectCubeImage();
        void removeNewIngredient(Ingredient ingredient, int index);
        void deleteIngredient(Ingredient ingredient, int index);
        void openImageEditor(Ingredient ingredient, int index);
        void openNewImage(Ingredient ingredient, Gallery mGalleryEdit, int index);
        void openSavedImage(Ingredient ingredient, Gallery mGalleryEdit, int index);
        void showMultipleImagesWarning();
        void onIngredientsChanged();
    }

}
