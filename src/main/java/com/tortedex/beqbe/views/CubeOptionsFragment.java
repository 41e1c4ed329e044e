/*
 * Screen for editing a cube's name, description, categories, tags, privacy flag and thumbnail
 * image. onCreate loads the category list and the cube passed through newInstance. onCreateView
 * binds the views and fills them from that cube. The click handlers wired by the view binding edit
 * the shared cube, the tags list and the focus flags. On save the view state is copied into the
 * cube and handed to the hosting OptionsListener, which also receives cancel and delete. The
 * thumbnail comes back through onActivityResult after ChoseCubeImageActivity returns.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.adapters.CategorySelectAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import me.kaede.tagview.OnTagDeleteListener;
import me.kaede.tagview.Tag;
import me.kaede.tagview.TagView;

/**
 * A simple {@link Fragment} subclass.
 */
public class CubeOptionsFragment extends Fragment {

    private Unbinder unbinder;
    private OptionsListener listener;
    /**
     * Starts as an empty Cube and is replaced in onCreate by the argument cube. Every handler
     * writes into this same object, and onSaveOptionsButtonClicked passes it to the listener.
     */
    private Cube cube = new Cube();
    /**
     * Tag values as they will be saved. addTag keeps duplicates out, and the TagView delete
     * callback removes values.
     */
    private ArrayList<String> tags = new ArrayList<>();
    RecyclerView recyclerView;
    TagView tagView;
    CheckedTextView categoryCheck;
    AppCompatImageView cubeImage;
    CardView cardCubeTitle;
    CardView cardDeleteCube;
    TextView cubeTitle;
    EditText cubeTitleEdit;
    TextView cubeSubtitle;
    EditText cubeSubtitleEdit;
    EditText cubeTagsEdit;
    private RequestOptions requestOptions;
    private CategorySelectAdapter categoryAdapter;
    private Categories categories;
    /**
     * Record which of the three editors last took focus, so only the editor that owned focus hides
     * the keyboard when it loses it.
     */
    private boolean titleFocused = false;
    private boolean subtitleFocused = false;
    private boolean tagsFocused = false;

    /**
     * Bound to clicks on the body container; the clicked view supplies the window token used to
     * hide the keyboard.
     */
    void closeKyBoardInput(View view) {
        hideKeyboard(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    void onCancelOptionsButtonClicked() {
        if (listener != null) {
            listener.onOptionsCancelled();
        }
    }

    /**
     * The click does not flip the check by itself, so this handler flips it.
     * onSaveOptionsButtonClicked recomputes privacy_level from the check state, so the value set
     * here matters only until a save.
     */
    void onCheckedChanged() {
        // privacy level 0 while checked, 3 otherwise
        if (categoryCheck.isChecked()) {
            cube.privacy_level = 3;
            categoryCheck.setChecked(false);
        } else {
            cube.privacy_level = 0;
            categoryCheck.setChecked(true);
        }
    }

    /**
     * Copies any typed title into the title label and closes the title editor before opening the
     * subtitle editor, so the two editors are not left open together. An empty title editor leaves
     * the label as it was.
     */
    void onCubeSubtitleClicked() {
        if (!TextUtils.isEmpty(cubeTitleEdit.getText()))
            cubeTitle.setText(cubeTitleEdit.getText());
        if (cubeTitleEdit.isShown()) {
            cubeTitleEdit.setVisibility(View.GONE);
            cubeTitle.setVisibility(View.VISIBLE);
        }
        cubeSubtitle.setVisibility(View.GONE);
        cubeSubtitleEdit.setVisibility(View.VISIBLE);
        cubeSubtitleEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    /**
     * Mirror of onCubeSubtitleClicked with the roles of title and subtitle swapped.
     */
    void onCubeTitleClicked() {
        if (!TextUtils.isEmpty(cubeSubtitleEdit.getText()))
            cubeSubtitle.setText(cubeSubtitleEdit.getText());
        if (cubeSubtitleEdit.isShown()) {
            cubeSubtitleEdit.setVisibility(View.GONE);
            cubeSubtitle.setVisibility(View.VISIBLE);
        }
        cubeTitle.setVisibility(View.GONE);
        cubeTitleEdit.setVisibility(View.VISIBLE);
        cubeTitleEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    void onDeleteCubeClicked() {
        if (listener != null) {
            listener.onCubeDeleted();
        }
    }

    /**
     * Copies state into cube in a fixed order: category ids from the adapter, then tags, then
     * privacy (checked gives 0, unchecked 3). Title validation runs after these copies. A blank
     * title therefore shows a toast and returns with those fields already updated on cube, and
     * nothing is sent to the listener.
     */
    void onSaveOptionsButtonClicked() {
        cube.category_ids.clear();
        cube.category_ids.addAll(categoryAdapter.getSelectedIds());

        cube.tag_list.clear();
        cube.tag_list.addAll(tags);

        if (categoryCheck.isChecked())
            cube.privacy_level = 0;
        else
            cube.privacy_level = 3;

        CharSequence title = cubeTitleEdit.getText();

        if (title == null) {
            Toast.makeText(getContext(), R.string.error_titulo_vacio,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Trimmed so that a title of only spaces counts as empty, and " Cake " is stored as
        // "Cake".
        title = title.toString().trim();

        if (TextUtils.isEmpty(title)) {
            Toast.makeText(getContext(), R.string.error_titulo_vacio,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The keyboard is closed only once the title has been accepted.
        Activity activity = getActivity();

        if (activity != null) {
            View view = activity.getCurrentFocus();

            if (view != null) {
                hideKeyboard(view);
            }
        }

        if (!title.equals(cube.name)) {
            cube.name = title.toString();
        }

        String subtitle = cubeSubtitleEdit.getText().toString();

        // An empty subtitle leaves the cube's existing description in place rather than clearing
        // it.
        if (!TextUtils.isEmpty(subtitle)) {
            cube.description = subtitle;
        }

        if (listener != null) {
            listener.onCubeSaved(cube);
        }
    }

    void onSelectCubeImageClicked() {
        Intent choseImage = new Intent(getActivity(), ChoseCubeImageActivity.class);
        // The chosen image comes back through onActivityResult.
        startActivityForResult(choseImage, 7777);
    }

    public interface OptionsListener {
        void onCubeSaved(Cube cube);

        void onOptionsCancelled();

        void onCubeDeleted();
    }

    /**
     * Every tag gets the same fixed colors, zero corner radius and text size 16, and is deletable
     * so the TagView delete callback can remove it. The TagView gets a chip on every call, while
     * tags records a value only if it is not already there.
     */
    private void addTag(String value) {
        Tag tag = new Tag(value);
        tag.isDeletable = true;
        tag.tagTextColor = Color.parseColor("#FFFFFF");
        tag.layoutColor = Color.parseColor("#1faee5");
        tag.radius = 0f;
        tag.tagTextSize = 16f;
        tagView.addTag(tag);
        if (!tags.contains(value))
            tags.add(value);
    }

    /**
     * Returns silently when the fragment is not attached to an activity.
     */
    private void hideKeyboard(View view) {
        Activity activity = getActivity();

        if (activity == null)
            return;

        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public CubeOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both branches below fill this with every stored category in store order; they differ
        // only in whether selected flags are set.
        Categories selectedCategories = new Categories();

        categories = CategoryStore.getInstance(getContext()).loadCategories();

        // Without arguments the empty Cube from the field initializer is kept.
        if (getArguments() != null) {
            cube = (Cube) getArguments().getSerializable("cube");
        }

        ArrayList<Integer> selectedIds = cube.category_ids;

        // With no saved ids no flag is touched. Otherwise each category whose id appears in the
        // cube's ids is marked selected: ids [2, 5] mark categories 2 and 5 and leave the others'
        // flags as loaded.
        if (selectedIds == null || selectedIds.isEmpty())
            selectedCategories.addAll(categories);
        else {
            for (Category category : categories) {
                for (Integer selectedId : selectedIds)
                    if (category.id == selectedId) {
                        category.selected = true;
                        break;
                    }

                selectedCategories.add(category);
            }
        }

        categoryAdapter = new CategorySelectAdapter(getContext(), selectedCategories, 1);

        // Shared by every thumbnail load: cache everything on disk, and show the default picture
        // while loading and on failure.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);

    }

    /**
     * The cube travels in the argument Bundle under "cube", which requires Cube to be
     * Serializable; onCreate reads it back from there.
     */
    public static CubeOptionsFragment newInstance(Cube cube) {
        CubeOptionsFragment fragment = new CubeOptionsFragment();
        Bundle args = new Bundle();
        args.putSerializable("cube", cube);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cube_options, container, false);
        unbinder = ButterKnife.bind(this, view);

        // On the keyboard's Done action, text of two or more characters, counted before trimming,
        // becomes a tag and the field is cleared; shorter input shows a toast. Returning true
        // marks Done as handled; other actions return false and get default handling.
        cubeTagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    int charcount = v.getText().length();

                    if (charcount >= 2) {
                        String value = v.getText().toString().trim();
                        addTag(value);
                        v.setText("");
                    } else {
                        Toast.makeText(getContext(), R.string.error_etiqueta_corta,
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });

        // Losing focus while this editor was the focused one hides the keyboard. Any other change,
        // including gaining focus, makes this editor the focused one.
        cubeTagsEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && tagsFocused) {
                    hideKeyboard(v);
                } else {
                    titleFocused = false;
                    subtitleFocused = false;
                    tagsFocused = true;
                }
            }
        });

        // Keeps tags in step with chips the user deletes, by value.
        tagView.setOnTagDeleteListener(new OnTagDeleteListener() {
            @Override
            public void onTagDeleted(int position, Tag text) {
                tags.remove(text.text);
            }
        });

        // Categories are shown two per row.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(categoryAdapter);

        // An id of 0 means the cube has not been saved yet, so the delete card is hidden and
        // collapsed to zero height; the cast requires the card to sit in a RelativeLayout.
        if (cube.id == 0) {
            cardDeleteCube.setVisibility(View.INVISIBLE);
            ((RelativeLayout.LayoutParams) cardDeleteCube.getLayoutParams()).height = 0;
        }

        Activity activity = getActivity();

        // In AddIngredientActivity the title card is hidden and the title and subtitle focus
        // listeners are never set, so there only the tags editor updates the focus flags.
        if (activity instanceof AddIngredientActivity) {
            cardCubeTitle.setVisibility(View.GONE);
        } else {
            // Same focus bookkeeping as the tags editor, applied to the title and subtitle
            // editors.
            cubeTitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && titleFocused) {
                        hideKeyboard(v);
                    } else {
                        titleFocused = true;
                        subtitleFocused = false;
                        tagsFocused = false;
                    }
                }
            });

            cubeSubtitleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus && subtitleFocused) {
                        hideKeyboard(v);
                    } else {
                        titleFocused = false;
                        subtitleFocused = true;
                        tagsFocused = false;
                    }
                }
            });

        }

        // Rebuilds chips and the tags list from the saved cube; addTag keeps repeated values out
        // of tags.
        if (cube.tag_list != null && !cube.tag_list.isEmpty()) {
            for (String tag : cube.tag_list) {
                addTag(tag);
            }
        }

        // New cubes always start unchecked, which saves as privacy level 3; a saved cube starts
        // checked only if its level is 0.
        categoryCheck.setChecked(cube.id != 0 && cube.privacy_level == 0);

        // Label and editor both receive the value, so opening the editor starts from the current
        // text.
        if (!TextUtils.isEmpty(cube.name)) {
            cubeTitle.setText(cube.name);
            cubeTitleEdit.setText(cube.name);
        }

        if (!TextUtils.isEmpty(cube.description)) {
            cubeSubtitle.setText(cube.description);
            cubeSubtitleEdit.setText(cube.description);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result is handled the same way whatever the request code; other result codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            String filePath;

            // A content Uri is copied into the cache so the thumbnail has a readable file path,
            // and the Uri's own path is used if copying fails. Without a Uri, the "image_path"
            // extra is taken as the path.
            Uri contentUri = data.getData();

            if (contentUri != null) {
                try {
                    File tempFile = copyUriToCache(contentUri);
                    filePath = tempFile.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    filePath = contentUri.getPath();
                }
            } else {
                filePath = data.getStringExtra("image_path");

            }

            // The cube gets a new Asset holding only the path. It reaches the listener with the
            // rest of the cube on the next save.
            Asset asset = new Asset();
            asset.filePath = filePath;

            cube.thumbnail = asset;

            RequestBuilder<Drawable> thumbnailRequest = Glide
                    .with(this)
                    .load(new File(asset.filePath));

            thumbnailRequest.apply(requestOptions);
            thumbnailRequest.into(cubeImage);

            // With no title typed yet, the title editor is opened and focused so the user is
            // prompted for one.
            if (TextUtils.isEmpty(cubeTitleEdit.getText())) {

                cubeTitle.setVisibility(View.GONE);
                cubeTitleEdit.setVisibility(View.VISIBLE);
                cubeTitleEdit.requestFocus();
            }
        }
    }

    /**
     * Each call writes a new cache file named with a random UUID plus the extension FileUtils
     * reports for the Uri, so repeated picks do not overwrite each other. Failures to open or copy
     * propagate as IOException to onActivityResult.
     */
    private File copyUriToCache(Uri uri) throws IOException {
        InputStream inputStream = getContext().getContentResolver().openInputStream(uri);

        File file = new File(getContext().getCacheDir(), UUID.randomUUID().toString() + "." + FileUtils.getFileExtension(getContext(), uri));

        file.createNewFile();

        FileUtils.copyStreamToFile(inputStream, file);

        return file;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts must implement OptionsListener; any other host fails at attach time.
        if (context instanceof OptionsListener) {
            listener = (OptionsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
