/*
 * Edits an existing cube. The cube is loaded from CubeStore by id or taken from the intent, and it
 * is shown in a RecyclerView as a header row followed by its ingredients; rows can be dragged and
 * swiped. Adding ingredients, editing one ingredient and choosing the cover image each happen in
 * another activity started for result. Before such an editor opens, selectedIngredient,
 * selectedPosition and selectedAsset record the target, and onActivityResult later writes the
 * answer into that ingredient, the ingredients list, removedIngredients and the adapter.
 * saveEditedCube renumbers positions per gap, hands the cube and its removed ingredients to
 * CubeActionsIntentService, updates the local stores and opens the cube view. While the screen is
 * resumed, an upload broadcast replaces the cube with the uploaded version.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tortedex.beqbe.adapters.EditCubeIngredientsAdapter;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.MoveSwipeCallback;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.Gallery;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.utils.ContentTypes;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EditCubeActivity extends ProgressDialogActivity implements EditCubeIngredientsAdapter.IngredientActionListener {
    /**
     * Request code for the cover picker. It is kept apart from 7777, used for adding ingredients,
     * and from 1 to 4, the ingredient types that openIngredientEditor uses as request codes.
     */
    private static final int GET_CUBE_IMG = 6666;

    private EditCubeIngredientsAdapter adapter;
    private BroadcastReceiver updateReceiver;
    /**
     * Replaced in onCreate by the stored or passed cube, and it can become null there;
     * prepareIngredients checks for null.
     */
    private Cube cube = new Cube();
    /**
     * After prepareIngredients this holds the header at index 0 and then the cube's ingredients,
     * and it is the same list object as cube.ingredients.
     */
    final ArrayList<Ingredient> ingredients = new ArrayList<>();
    /**
     * Ingredients deleted during this session; they are sent to the service on save.
     */
    final ArrayList<Ingredient> removedIngredients = new ArrayList<>();
    @BindView(R.id.cubeRecyclerView) RecyclerView recyclerView;

    private Ingredient selectedIngredient;
    /**
     * Set by onIngredientsChanged; once true, every saved ingredient is flagged update_position.
     */
    private boolean positionChanged = false;
    /**
     * Adapter index of selectedIngredient, used to put the edited copy back into the adapter list.
     */
    private int selectedPosition;
    /**
     * First gallery asset of the ingredient being edited; it becomes a carousel's asset when a new
     * file comes back.
     */
    private Asset selectedAsset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cube);

        ButterKnife.bind(this);

        // Obtenemos los valores traídos con el intent: id y cubo
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // 0 means no id was passed, so the store is skipped.
            int cube_id = extras.getInt("com.tortedex.beqbe.CUBE_ID", 0);
            if (cube_id != 0) {
                cube = CubeStore.getInstance(this).findCube(cube_id);
            }
            // Falls back to the serialized cube when no id was given or the store had no cube with
            // that id.
            if ((cube_id == 0 || cube == null) && extras.getSerializable("com.tortedex.beqbe.CUBE") != null) {
                cube = (Cube) extras.getSerializable("com.tortedex.beqbe.CUBE");
            }
        }

        prepareIngredients();

        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        int myId = prefs.getInt("profile_id", 0);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Three thumbnails fit across the screen: for example, a 1080 px wide display gives 360 px
        // minus the pixel size of 7.5 dp.
        int thumbSize = size.x / 3 - FileUtils.dpToPx(7.5);

        adapter = new EditCubeIngredientsAdapter(cube, this, thumbSize, myId);

        // The callback passes drag and swipe gestures to the adapter.
        MoveSwipeCallback callback = new MoveSwipeCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Inicializamos broadcast que actualiza el cubo cuando un ingrediente ha sido uploaded
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgressDialog();
                if ("com.tortedex.beqbe.services.action.ING_UPLOADED".equals(intent.getAction())) {
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        // Sacamos el cubo del intent
                        final Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (cube == null) return;
                        // lo refrescamos en la pantalla si se ha actualizado
                        if (!cube.ingredients.equals(EditCubeActivity.this.cube.ingredients)) {
                            adapter.setIngredients(cube.ingredients);
                        }
                        EditCubeActivity.this.cube = cube;

                        // actualizamos el cubo guardado
                        CubeStore.getInstance(EditCubeActivity.this).updateCube(EditCubeActivity.this.cube);
                    }
                }
            }
        };
    }

    /**
     * The header row takes the cube's name, description and thumbnail when they are set. Each
     * ingredient that is neither a header nor a subtitle is then marked not new, its position is
     * kept in positionOld, and it is appended to ingredients in order. That list becomes the
     * cube's list, and the header goes first.
     */
    private void prepareIngredients() {
        Ingredient header = new Ingredient();
        header.kind = "header";
        if (cube != null) {
            if (!TextUtils.isEmpty(cube.name)) header.title = cube.name;
            if (!TextUtils.isEmpty(cube.description)) header.text = cube.description;
            if (cube.thumbnail != null) header.asset = cube.thumbnail;

            if (cube.ingredients.size() > 0) {
                // The loop runs over a copy that keeps the order, so indexOf on the copy gives the
                // matching index in cube.ingredients.
                ArrayList<Ingredient> temporalIngredients = new ArrayList<>(cube.ingredients);
                for (Ingredient ing: temporalIngredients) {
                    if ("subtitle".equals(ing.kind) || "header".equals(ing.kind)) continue;

                    // make sure it is not new
                    cube.ingredients.get(temporalIngredients.indexOf(ing)).isNew = false;

                    // save location
                    cube.ingredients.get(temporalIngredients.indexOf(ing)).positionOld = ing.position;

                    // For an .mp4 file, the video path moves to videoPath and filePath is pointed
                    // at a mini thumbnail saved as a JPEG named by the current time in
                    // milliseconds. For example, clip.mp4 ends up with videoPath clip.mp4 and
                    // filePath set to <filesDir>/<millis>.jpg.
                    if (ContentTypes.TYPE_VIDEO.equals(ing.kind) && !TextUtils.isEmpty(ing.filePath) && ing.filePath.endsWith(".mp4")) {
                        cube.ingredients.get(temporalIngredients.indexOf(ing)).videoPath = ing.filePath;
                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(cube.ingredients.get(temporalIngredients.indexOf(ing)).videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                        File thumbFile = FileUtils.saveBitmapAsJpeg(thumb, this.getFilesDir().getPath() + File.separator + System.currentTimeMillis() + ".jpg");
                        cube.ingredients.get(temporalIngredients.indexOf(ing)).filePath = thumbFile.getPath();
                    }

                    ingredients.add(cube.ingredients.get(temporalIngredients.indexOf(ing)));
                }
            }
            cube.ingredients = ingredients;
        }

        // The header is inserted after the assignment above, so it also ends up at index 0 of
        // cube.ingredients.
        ingredients.add(0, header);
    }

    private void openCreations() {
        Intent openProfile = new Intent(this, ProfileActivityMain.class);
        openProfile.putExtra("com.tortedex.beqbe.IS_MINE", true);
        openProfile.putExtra("go_to_creations", true);
        startActivity(openProfile);
        finish();
    }

    /**
     * The type is 1 for photo, 2 for video, 3 for audio, 4 for text, and 5 for cube options, and
     * only 5 carries the cube. The result comes back under 7777.
     */
    private void openAddIngredient(int type) {
        Intent openAddIngredientIntent = new Intent(this, AddIngredientActivity.class);
        openAddIngredientIntent.putExtra("ing_type", type);
        if (type == 5) {
            openAddIngredientIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
        }
        startActivityForResult(openAddIngredientIntent, 7777);
    }

    void showCubeOptions() {
        openAddIngredient(5);
    }

    void switchToFoto() {
        openAddIngredient(1);
    }

    void switchToVideo() {
        openAddIngredient(2);
    }

    void switchToText() {
        openAddIngredient(4);
    }

    void switchToAudio() {
        openAddIngredient(3);
    }

    void cancelCubeEdition() {
        finish();
    }

    void saveEditedCube() {
        String title = adapter.getCubeTitleText();
        String description = adapter.getCubeSubtitleText();
        // An empty title or description keeps the old value.
        if (!TextUtils.isEmpty(title) && !title.equals(cube.name)) {
            cube.name = title;
        }
        if (!TextUtils.isEmpty(description) && !description.equals(cube.description)) {
            cube.description = description;
        }

        // Hides the keyboard if an edit field still has focus.
        EditText focusEdit = adapter.getFocusedEdit();
        if (focusEdit != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (im != null) {
                im.hideSoftInputFromWindow(focusEdit.getWindowToken(), 0);
            }
        }

        // Positions restart from 0 whenever the gap changes from one ingredient to the next in
        // list order. For example, gaps 0,0,1,1,1 give positions 0,1,0,1,2, and gaps 0,1,0 give
        // 0,0,0.
        List<Ingredient> finalIngredients = new ArrayList<>();
        int current_gap = -1;
        int count = 0;
        for (Ingredient ingredient : adapter.getIngredients()) {
            // Title and subtitle rows are dropped. The header is kept but gets no position and
            // does not affect the gap count.
            if ("title".equals(ingredient.kind) || "subtitle".equals(ingredient.kind)) continue;
            if ("header".equals(ingredient.kind)) {
                finalIngredients.add(ingredient);
                continue;
            }

            if (ingredient.gap != current_gap) {
                current_gap = ingredient.gap;
                count = 0;
            } else {
                count++;
            }

            ingredient.position = count;
            if (positionChanged) ingredient.update_position = true;

            finalIngredients.add(ingredient);
        }

        // The cube's list is changed in place, so any holder of that same list object sees the new
        // contents.
        cube.ingredients.clear();
        cube.ingredients.addAll(finalIngredients);

        // Subimos el cubo en background
        CubeActionsIntentService.startEditCube(this, cube, removedIngredients);

        Toast.makeText(getBaseContext(), R.string.aviso_procesado_segundo_plano, Toast.LENGTH_LONG).show();

        // Both stores get the local version at once, before the background upload finishes; the
        // upload broadcast later replaces it in CubeStore.
        CreationStore.getInstance(this).updateCreation(cube);
        CubeStore.getInstance(this).updateCube(cube);

        // lanzar actividad de ver cubo creado por mi
        Intent openCube = new Intent(this, CubeActivityWebView.class);
        openCube.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
        openCube.putExtra("com.tortedex.beqbe.CUBE", cube);
        openCube.putExtra("com.tortedex.beqbe.IS_MINE", true);
        openCube.putExtra("is_just_created", true);
        // Brings an existing cube view in this task to the front instead of stacking a new one.
        openCube.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(openCube);
        finish();
    }

    @Override
    public void showMultipleImagesWarning() {
        Toast.makeText(this, R.string.ing_carrusel_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK and the custom code 1116 are handled; other results, such as a cancelled
        // editor, leave everything unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 7777) {
                if (data.hasExtra("new_ingredient")) {
                    Ingredient new_ing = (Ingredient) data.getSerializableExtra("new_ingredient");
                    if (new_ing != null) {
                        // A new ingredient takes the gap of the last row. When only the header is
                        // left, that is the header's gap.
                        new_ing.gap = ingredients.get(ingredients.size() - 1).gap;
                        ingredients.add(new_ing);
                        adapter.addIngredient(new_ing);
                        recyclerView.smoothScrollToPosition(ingredients.size() - 1);
                    }
                } else if (data.hasExtra("update_cube")) {
                    cube = (Cube) data.getSerializableExtra("com.tortedex.beqbe.CUBE");
                    ArrayList<Ingredient> final_ingredients = new ArrayList<>();
                    int count = 1;
                    for (Ingredient ing: ingredients) {
                        if ("title".equals(ing.kind) || "subtitle".equals(ing.kind) || "header".equals(ing.kind)) continue;
                        ing.update = true;
                        ing.position = count;
                        final_ingredients.add(ing);
                        count++;
                    }
                    cube.ingredients.clear();
                    cube.ingredients.addAll(final_ingredients);
                    ingredients.clear();
                    ingredients.addAll(final_ingredients);
                }
            } else if (requestCode == GET_CUBE_IMG) {
                String imagePath;
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    try {
                        File saved = copyUriToFile(selectedImage);
                        imagePath = saved.getPath();
                    } catch (IOException e) {
                        e.printStackTrace();
                        imagePath = selectedImage.getPath();
                    }
                } else {
                    imagePath = data.getStringExtra("image_path");
                }

                Asset thumb = new Asset();
                thumb.filePath = imagePath;
                cube.thumbnail = thumb;
                adapter.setHeaderImage(cube.thumbnail.filePath);
            } else if (data.hasExtra("del_ing") && data.getBooleanExtra("del_ing", false)) {
                removedIngredients.add(selectedIngredient);
                adapter.removeIngredient(selectedIngredient, selectedPosition);
            } else {
                // Each returned extra is written onto selectedIngredient, and the flags tell the
                // service which parts changed.
                if (data.hasExtra("title")) {
                    selectedIngredient.updateTitle = true;
                    selectedIngredient.title = data.getStringExtra("title");
                }
                if (data.hasExtra("content")) {
                    selectedIngredient.text = data.getStringExtra("content");
                }
                if (data.hasExtra("filePath")) {
                    // For a carousel, the new file is paired with the gallery asset saved in
                    // openNewImage.
                    if ("carousel".equals(selectedIngredient.kind)) {
                        selectedIngredient.asset = selectedAsset;
                    }
                    selectedIngredient.text = "";
                    selectedIngredient.filePath = data.getStringExtra("filePath");
                    selectedIngredient.updateMedia = true;
                }
                if (data.hasExtra("videoPath")) {
                    selectedIngredient.videoPath = data.getStringExtra("videoPath");
                    selectedIngredient.filePath = data.getStringExtra("filePath");
                    selectedIngredient.text = "";
                    selectedIngredient.updateMedia = true;
                }
                selectedIngredient.update = true;

                // update ingredient
                ArrayList<Ingredient> _ingredients = new ArrayList<>();
                for (Ingredient ing: adapter.getIngredients()) {
                    if (selectedPosition == adapter.getIngredients().indexOf(ing)) {
                        _ingredients.add(selectedIngredient);
                    } else {
                        _ingredients.add(ing);
                    }
                }
                adapter.setIngredients(_ingredients);
            }
        } else if (resultCode == 1116) {
            // Result code 1116 leaves the editor for the user's own profile with the creations
            // section requested.
            openCreations();
        }
    }

    @Override
    public void onIngredientsChanged() {
        positionChanged = true;
    }

    @Override
    public void onSelectCubeImage() {
        Intent openCubeImgVideoPicker = new Intent(this, ChoseCubeImageActivity.class);
        startActivityForResult(openCubeImgVideoPicker, GET_CUBE_IMG);
    }

    /**
     * The copy gets a random name with the URI's extension. An IOException, including a stream
     * that cannot be opened, reaches the caller, which then falls back to the URI path.
     */
    private File copyUriToFile(Uri uri) throws IOException {
        InputStream content = getContentResolver().openInputStream(uri);
        File destFile = new File(getFilesDir(), UUID.randomUUID().toString() + "." + FileUtils.getFileExtension(this, uri));
        destFile.createNewFile();
        FileUtils.copyStreamToFile(content, destFile);
        return destFile;
    }

    @Override
    public void openNewImage(Ingredient ingredient, Gallery gallery, int position) {
        selectedIngredient = ingredient;
        selectedPosition = position;
        if (gallery != null) {
            selectedAsset = gallery.file_names.get(0);
        }

        final CubeViewIng ingredientData = new CubeViewIng();
        ingredientData.type = 1;
        if (!TextUtils.isEmpty(ingredient.title)) {
            ingredientData.title = ingredient.title;
        }
        if (!TextUtils.isEmpty(ingredient.filePath)) {
            ingredientData.filePath = ingredient.filePath;
        } else if (gallery != null) {
            ingredientData.filePath = gallery.file_names.get(0).getOriginalUrl();
        }
        openIngredientEditor(ingredientData);
    }

    @Override
    public void openSavedImage(Ingredient ingredient, Gallery gallery, int position) {
        // buscamos el ingrediente en el cubo guardado
        Cube storedCube = CubeStore.getInstance(EditCubeActivity.this).findCube(cube.id);
        // A cube missing from the store has no saved copy, so the ingredient is looked for in the
        // cube being edited.
        if (storedCube != null) {
            cube = storedCube;
            adapter.setIngredients(cube.ingredients);
        }
        for (Ingredient cubeIngredient : cube.ingredients) {
            // Matching is by hash code, and only ingredients with a nonzero id count, so
            // ingredients that were never saved end at the toast below.
            if (cubeIngredient.hashCode() == ingredient.hashCode() && cubeIngredient.id != 0) {
                if (gallery != null) {
                    openNewImage(cubeIngredient, gallery, position);
                } else {
                    openImageEditor(cubeIngredient, position);
                }
                return;
            }
        }
        // no se encontró con id: no se puede modificar
        Toast.makeText(this, R.string.not_modifiable, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openImageEditor(Ingredient ingredient, int position) {
        selectedIngredient = ingredient;
        selectedPosition = position;

        final CubeViewIng ingredientData = new CubeViewIng();
        if (ContentTypes.TYPE_VIDEO.equals(ingredient.kind)) {
            ingredientData.type = 2;
        } else if (ContentTypes.TYPE_TEXT.equals(ingredient.kind)) {
            ingredientData.type = 4;
        } else if (ContentTypes.TYPE_AUDIO.equals(ingredient.kind)) {
            ingredientData.type = 3;
        } else {
            return;
        }
        if (!TextUtils.isEmpty(ingredient.title)) {
            ingredientData.title = ingredient.title;
        }
        if (ingredientData.type == 4 && !TextUtils.isEmpty(ingredient.text)) {
            ingredientData.content = ingredient.text;
        }

        // este caso ya es para no crear archivos File de nuevo si ya tenemos uno
        if (!TextUtils.isEmpty(ingredient.filePath)) {
            ingredientData.filePath = ingredient.filePath;
            if (ingredientData.type == 2) ingredientData.videoPath = ingredient.videoPath;
        } else if (ingredientData.type != 4 && !TextUtils.isEmpty(ingredient.text)) {
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.default_picture);
            RequestBuilder<File> request = Glide.with(this)
                    .asFile();
            request.load(ingredient.getOriginalUrl(ingredient.text));
            request.apply(options);
            request.into(new SimpleTarget<File>() {
                @Override
                public void onResourceReady(File resource, Transition<? super File> transition) {
                    boolean isVideo = ingredientData.type == 2;
                    File destFile = copyToCache(resource, isVideo);
                    if (destFile != null) {
                        if (isVideo) ingredientData.videoPath = destFile.getPath();
                        else ingredientData.filePath = destFile.getPath();
                        openIngredientEditor(ingredientData);
                    }
                }
            });
            return;
        }

        openIngredientEditor(ingredientData);
    }

    /**
     * The name uses the current time to the second, VIDEO_<timestamp>.mp4 for video and
     * AUDIO_<timestamp>.wav for anything else. null is returned only when a stream cannot be
     * opened; after a failed transfer the destination file is still returned.
     */
    private File copyToCache(File source, boolean isVideo) {
        File destFile;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        if (isVideo) {
            destFile = new File(this.getCacheDir() + File.separator + "VIDEO_" + timeStamp + ".mp4");
        } else {
            destFile = new File(this.getCacheDir() + File.separator + "AUDIO_" + timeStamp + ".wav");
        }

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(source).getChannel();
            dst = new FileOutputStream(destFile).getChannel();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // Copiar el archivo
            // Recordar en copiar desde el principio hasta el final (0, size)
            src.transferTo(0, src.size(), dst);
            return destFile;
        } catch(IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (src != null) src.close();
                dst.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return destFile;
    }

    private void openIngredientEditor(CubeViewIng ingredient) {
        Intent openIngredientEditor = new Intent(this, EditIngredientActivity.class);
        openIngredientEditor.putExtra("ingredient", ingredient);
        // The request code is the ingredient type, from 1 to 4, and onActivityResult handles it in
        // its final branch as an edit result.
        startActivityForResult(openIngredientEditor, ingredient.type);
    }

    @Override
    public void deleteIngredient(Ingredient selectedIngredient, int position) {
        // lo borramos en local. el resto en el Service
        removedIngredients.add(selectedIngredient);
        adapter.removeIngredient(selectedIngredient, position);
    }

    // solo se borra si el ingrediente guardado tiene id
    @Override
    public void removeNewIngredient(Ingredient selectedIngredient, int position) {
        // Reloads from the store, which discards unsaved local edits shown in the adapter. A cube
        // missing from the store has no saved copy, so the one being edited is searched instead.
        Cube storedCube = CubeStore.getInstance(EditCubeActivity.this).findCube(cube.id);
        if (storedCube != null) {
            cube = storedCube;
            adapter.setIngredients(cube.ingredients);
        }
        for (Ingredient cubeIngredient : cube.ingredients) {
            // The stored match, not the adapter row, goes into removedIngredients, so the service
            // gets the saved ingredient with its id.
            if (cubeIngredient.hashCode() == selectedIngredient.hashCode() && cubeIngredient.id != 0) {
                deleteIngredient(cubeIngredient, position);
                return;
            }
        }
        // no se encontró con id: no se puede modificar
        Toast.makeText(this, R.string.not_modifiable, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver listens only while resumed, so uploads that finish while the screen is
        // paused do not refresh it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter thumbnailFilter = new IntentFilter("com.tortedex.beqbe.services.action.ING_UPLOADED");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, thumbnailFilter);
    }
}
