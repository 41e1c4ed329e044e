/*
 * Collects the media ingredients of a new cube (photos, videos, audio clips and texts) from
 * capture fragments that are swapped into root_layout, and keeps them in one serializable list
 * shown in a slide-in side panel. The capture fragments call back through the listener methods,
 * which append a CubeViewIng with a type code (1 photo, 2 video, 3 audio, 4 text) and slide the
 * panel open. Tapping an entry starts EditIngredientActivity for a result, and the returned extras
 * overwrite or remove the entry at editedIndex. Orientation callbacks rotate the footer and panel
 * and set menuState and slideProperty, which toggleLeftMenu and onFling read to choose the slide
 * axis. When the options fragment reports a saved cube, the ingredients become Ingredient records
 * and CubeActionsIntentService uploads the cube; a local broadcast carrying the new id then opens
 * the cube web view and finishes this activity.
 */
package com.tortedex.beqbe.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.CubeIngAdapter;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.ErrorDialog;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.itemtouch.MoveSwipeCallback;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.CubeViewIng;
import com.tortedex.beqbe.model.CubeViewIngs;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.CubeActionsIntentService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the listener interface of each child fragment and dialog it shows, so those fragments
 * report back through this host activity rather than through each other.
 */
public class CubeFragmentActivity extends ProgressDialogActivity implements
        CubeFragmentCamera.OnMediaTakenListener,
        CubeFragmentAudio.AudioFragmentListener,
        CubeFragmentText.TextSaveListener,
        CubeOptionsFragment.OptionsListener,
        CubeIngAdapter.IngClickListener,
        NoticeDialog.NoticeDialogListener,
        GestureDetector.OnGestureListener,
        ErrorDialog.ErrorListener{


    /**
     * Built in setupRecyclerView over the same ingredients object, so every change to that list
     * must be followed by a notify call on this adapter.
     */
    private CubeIngAdapter ingredientsAdapter;
    RecyclerView recyclerView;
    LinearLayout footerParent;
    RelativeLayout gridIngsParent;
    View firstSeparator;
    View secondSeparator;
    View thirdSeparator;
    TextView switchToAudio;
    TextView switchToText;
    TextView switchToFoto;
    TextView switchToVideo;
    AppCompatImageButton acceptCubeBtn;

    private CubeFragmentCamera cameraFragment;
    private CubeFragmentAudio audioFragment;
    private CubeFragmentText textFragment;
    /**
     * Filled once by measureScreen in onCreate and used as the reference size for every rotated
     * layout and slide distance.
     */
    private int screenWidth;
    private int screenHeight;
    private int panelWidth;
    /**
     * Zero until the first global layout of the footer has been measured; layoutFooter and
     * setAcceptButtonMargin read it.
     */
    private int footerHeight;
    private int footerWidth;
    /**
     * Last accepted orientation value from onOrientationChanged (0 upright, 1 and 2 rotated);
     * selects the layout in use and the animation that toggleLeftMenu runs.
     */
    private int menuState = 0;

    /**
     * Set only from the isVideo launch extra; decides whether the video tab set is shown for the
     * camera fragment.
     */
    private boolean videoMode  = false;
    /**
     * Registered in onResume and unregistered in onPause, so upload and category broadcasts are
     * only handled while the activity is in the foreground.
     */
    private BroadcastReceiver uploadReceiver;
    /**
     * Ingredients in display order; written to the saved state and reloaded by restoreState after
     * recreation.
     */
    private CubeViewIngs ingredients = new CubeViewIngs();
    /**
     * The entry and position handed to EditIngredientActivity by openEditIngredient;
     * onActivityResult writes the returned values back at editedIndex.
     */
    private CubeViewIng editedIngredient = new CubeViewIng();
    private int editedIndex;
    private GestureDetector gestureDetector;
    /**
     * Flipped by animateProperty as a slide starts, saved in onSaveInstanceState and restored in
     * onCreate.
     */
    private boolean leftMenuOpen = false;
    /**
     * Replaced by the cube passed to onCubeSaved; the upload broadcast later fills in its id and
     * slug.
     */
    private Cube cube = new Cube();
    /**
     * True when the most recently attached fragment was the camera fragment (see
     * onAttachFragment).
     */
    private boolean cameraShown = false;
    /**
     * Name of the View property the panel slide animates: translationX upright, translationY in
     * either rotated state.
     */
    private String slideProperty = "translationX";


    /**
     * Called right after an entry was appended; runOnUiThread runs the view work on the main
     * thread whichever thread the capture callback used.
     */
    private void showIngredientAdded () {

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens the panel only when it is closed, so the new entry becomes visible without
                // closing an open panel.
                if (!leftMenuOpen) toggleLeftMenu();
                Toast.makeText(CubeFragmentActivity.this,R.string.exito_ingrediente_anadido,Toast.LENGTH_SHORT).show();
                // Notifies only the last position, so callers must append at the end of the list
                // before calling.
                ingredientsAdapter.notifyItemInserted(ingredients.size() - 1);
            }
        });

    }

    /**
     * Runs only on first creation. The boolean extras are checked in the order camera, audio,
     * text; if extras exist but none of these is true, no fragment is added, while no extras at
     * all opens the photo camera.
     */
    private void handleLaunchExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.getBoolean("open_camera", false)) {
                // The photo and video switches stay disabled until the camera fragment calls
                // onCameraOpened.
                switchToVideo.setClickable(false);
                switchToFoto.setClickable(false);
                setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                videoMode = extras.getBoolean("isVideo", false);
                cameraFragment = CubeFragmentCamera.newInstance(videoMode, false);
                addFragment(cameraFragment);
                if (videoMode) showVideoTabs();
            }
            else if (extras.getBoolean("open_audio", false)) {
                audioFragment = CubeFragmentAudio.newInstance(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()));
                addFragment(audioFragment);
                showAudioTabs();
            }
            else if (extras.getBoolean("open_text", false)) {
                textFragment = CubeFragmentText.newInstance("", "");
                addFragment(textFragment);
                showTextTabs();
            }
        }
        else {
            setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            cameraFragment = CubeFragmentCamera.newInstance(false, false);
            addFragment(cameraFragment);
        }
    }

    /**
     * Handles the result of EditIngredientActivity, started by openEditIngredient with the same
     * request code 10017.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10017 && resultCode == RESULT_OK) {
            // A deletion removes the entry at editedIndex and returns before any of the field
            // copies below.
            if (data.hasExtra("del_ing")) {
                ingredients.remove(editedIndex);
                ingredientsAdapter.notifyItemRemoved(editedIndex);
                return;
            }
            CubeViewIng cubeViewIng;
            // Only extras that are present overwrite fields, so keys the editor did not send keep
            // their earlier values.
            if (data.hasExtra("title")){
                editedIngredient.title = data.getStringExtra("title");
            }
            if (data.hasExtra("content")) {
                editedIngredient.content = data.getStringExtra("content");
            }
            if (data.hasExtra("filePath")) {
                editedIngredient.filePath = data.getStringExtra("filePath");
            }
            if (data.hasExtra("videoPath")) {
                editedIngredient.videoPath = data.getStringExtra("videoPath");
            }
            // Rebuilds the list with editedIngredient at editedIndex and every other entry
            // unchanged, then refills the same ingredients object the adapter holds, so one item
            // change notification is enough.
            ArrayList<CubeViewIng> newList = new CubeViewIngs();
            for (CubeViewIng current : ingredients) {
                if (editedIndex == ingredients.indexOf(current)) cubeViewIng = editedIngredient;
                else cubeViewIng = current;
                newList.add(cubeViewIng);
            }
            ingredients.clear();
            ingredients.addAll(newList);
            ingredientsAdapter.notifyItemChanged(editedIndex);
        }
    }

    /**
     * Back never leaves directly; it asks for confirmation and onConfirmed finishes the activity.
     */
    @Override
    public void onBackPressed() {
        NoticeDialog.newInstance(R.string.salir_cubo_title, R.string.salir_cubo_text).show(getSupportFragmentManager(), "CONFIRM");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cube_fragment);
        ButterKnife.bind(this);
        // When no categories are cached, a progress dialog is shown and a fetch is started; the
        // dialog is dismissed by uploadReceiver on any broadcast it receives.
        if (CategoryStore.getInstance(this).loadCategories().isEmpty()){
            showProgressDialog("");
            MyIntentService.startGetCategories(this);
        }

        // measureScreen must run first because setupRecyclerView sizes the panel and its negative
        // margin from panelWidth.
        measureScreen();
        setupRecyclerView();

        // On a fresh start the fragment is chosen from the launch extras; after recreation the
        // FragmentManager has already restored the fragment, so restoreState only syncs the tabs,
        // panel position and list.
        if (savedInstanceState == null) handleLaunchExtras();
        else {
            // Read before restoreState, which offsets the panel when it was saved open.
            leftMenuOpen = savedInstanceState.getBoolean("is_left_menu_open",false);
            restoreState(savedInstanceState);
        }

        //For detecting swipes
        gestureDetector = new GestureDetector(this,this);
        // Handles both registered actions: every broadcast dismisses the progress dialog, but only
        // CUBE_CREATE continues past that.
        uploadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                dismissProgressDialog();
                if ("com.tortedex.beqbe.services.action.CUBE_CREATE".equals(intent.getAction())){
                    // An error flag, or an id of 0 (the default when the extra is missing), counts
                    // as a failed upload; the dialog is not cancelable so the user must
                    // acknowledge it, which leads to onErrorAcknowledged.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR",false)
                            || intent.getIntExtra("com.tortedex.beqbe.CUBE_ID",0) == 0){
                        ErrorDialog dialog = new ErrorDialog();
                        dialog.setCancelable(false);
                        dialog.show(getSupportFragmentManager(), "UploadError");
                    }
                    else {
                        // On success the server id, and the slug when one is sent, are copied into
                        // the cube before it is stored and shown.
                        cube.id = intent.getIntExtra("com.tortedex.beqbe.CUBE_ID", 0);
                        if (intent.getStringExtra("cube_slug") != null){
                            cube.slug = intent.getStringExtra("cube_slug");
                        }
                        openCubeWebView();
                    }
                }
            }
        };


    }

    /**
     * Hides the footer and panel during recording; onCropResult, onPathPair and onOptionsCancelled
     * make them visible again.
     */
    @Override
    public void onVideoRecordingStarted() {
         footerParent.setVisibility(View.INVISIBLE);
         gridIngsParent.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCameraClosed() {
        // The switches are disabled only while the camera fragment is the one attached;
        // onCameraOpened enables them again.
        if (cameraShown) {
            switchToVideo.setClickable(false);
            switchToFoto.setClickable(false);
        }
    }

    @Override
    public void onCameraOpened() {
        switchToVideo.setClickable(true);
        switchToFoto.setClickable(true);
    }

    /**
     * Shows the views hidden by openCategoriesFragment again and returns to the photo camera.
     */
    @Override
    public void onOptionsCancelled() {
        gridIngsParent.setVisibility(View.VISIBLE);
        footerParent.setVisibility(View.VISIBLE);
        switchToFoto();
    }

    @Override
    public void onErrorAcknowledged() {
        // After the upload error is acknowledged, the cube is still stored locally and opened in
        // the web view.
        openCubeWebView();
    }

    /**
     * Stores the cube, opens it in the web view marked as the user's own and just created, and
     * finishes so back does not return to this screen.
     */
    private void openCubeWebView(){
        CubeStore.getInstance(this).addCube(cube);
        Intent intent  = new Intent(this, CubeActivityWebView.class);
        intent.putExtra("com.tortedex.beqbe.CUBE_ID",cube.id);
        intent.putExtra("com.tortedex.beqbe.CUBE", cube);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("is_just_created",true);
        startActivity(intent);
        finish();

    }

    /**
     * Each tab set hides the switch of the current mode and adjusts the three separators so no two
     * of them end up next to each other; showTextTabs and showVideoTabs follow the same pattern.
     */
    private void showAudioTabs(){
        firstSeparator.setVisibility(View.VISIBLE);
        secondSeparator.setVisibility(View.GONE);
        thirdSeparator.setVisibility(View.VISIBLE);
        switchToAudio.setVisibility(View.GONE);
        switchToVideo.setVisibility(View.VISIBLE);
        switchToFoto.setVisibility(View.VISIBLE);
        switchToText.setVisibility(View.VISIBLE);
    }
    private void showTextTabs(){
        firstSeparator.setVisibility(View.VISIBLE);
        secondSeparator.setVisibility(View.VISIBLE);
        thirdSeparator.setVisibility(View.GONE);
        switchToText.setVisibility(View.GONE);
        switchToVideo.setVisibility(View.VISIBLE);
        switchToFoto.setVisibility(View.VISIBLE);
        switchToAudio.setVisibility(View.VISIBLE);
    }
    private void showVideoTabs(){
        firstSeparator.setVisibility(View.GONE);
        secondSeparator.setVisibility(View.VISIBLE);
        thirdSeparator.setVisibility(View.VISIBLE);
        switchToVideo.setVisibility(View.GONE);
        switchToFoto.setVisibility(View.VISIBLE);
        switchToAudio.setVisibility(View.VISIBLE);
        switchToText.setVisibility(View.VISIBLE);
    }

    /**
     * State is restored in onCreate through restoreState rather than here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full-screen mode is reapplied on resume only while the camera fragment fills
        // root_layout.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_layout);
        if (fragment != null && fragment instanceof CubeFragmentCamera){
            setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        // One receiver listens for both the category fetch and the cube creation results.
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CATEGORIES");
        filter.addAction("com.tortedex.beqbe.services.action.CUBE_CREATE");
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
    }

    /**
     * Passes through; the activity writes its own state in the single-argument overload below.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onSaveInstanceState(savedInstanceState, persistentState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The list is serialized whole; the menu flag is stored as a boxed Boolean and read back
        // with getBoolean in onCreate.
        savedInstanceState.putSerializable("ingredients", ingredients);
        savedInstanceState.putSerializable("is_left_menu_open",leftMenuOpen);
    }

    /**
     * Applies a rotated layout (state 1 or 2) to both the footer and the panel; state 0 goes
     * through resetLayouts.
     */
    private void applyLayout (int state) {
        layoutFooter(state);
        layoutGrid(state);
    }

    /**
     * State 0 restores the measured upright size. State 1 rotates 90 degrees around the
     * bottom-left corner, stretches the width to screenHeight and shifts the footer up by that
     * width. State 2 rotates -90 degrees around the top-left corner and moves it to the right
     * edge; with screenWidth 1080 and footerHeight 150, translationX is 930. The height is not
     * changed in the rotated states.
     */
    private void layoutFooter(int state){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) footerParent.getLayoutParams();
        switch (state) {
            case 0:
                footerParent.setRotation(0);
                footerParent.setPivotX(0);
                footerParent.setPivotY(0);
                lp.width = footerWidth;
                lp.height = footerHeight;
                footerParent.setTranslationX(0);
                footerParent.setTranslationY(0);
                break;
            case 1:
                footerParent.setRotation(90f);
                footerParent.setPivotX(0f);
                footerParent.setPivotY(footerHeight);
                lp.width = screenHeight;
                footerParent.setTranslationY(-lp.width);
                footerParent.setTranslationX(0);
                break;
            case 2:
                footerParent.setRotation(-90f);
                footerParent.setPivotX(0);
                footerParent.setPivotY(0);
                lp.width = screenHeight;
                footerParent.setTranslationY(footerHeight);
                footerParent.setTranslationX(screenWidth - footerHeight);
                break;
        }
        footerParent.setLayoutParams(lp);
    }

    /**
     * Besides rotating the panel, each state sets slideProperty and places the panel at the open
     * or closed position that the matching slide animation starts from.
     */
    private void layoutGrid(int state){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gridIngsParent.getLayoutParams();
        switch (state) {
            case 0:
                slideProperty = "translationX";
                gridIngsParent.setRotation(0);
                gridIngsParent.setPivotX(0);
                gridIngsParent.setPivotY(0);
                lp.height = screenHeight;
                // The panel sits behind a negative left margin of panelWidth, so translationX 0 is
                // closed and panelWidth (e.g. 270) is open, matching animatePanelIn.
                if (!leftMenuOpen){
                    gridIngsParent.setTranslationX(0);
                }
                else {
                    gridIngsParent.setTranslationX(panelWidth);
                }
                gridIngsParent.setTranslationY(0);
                break;
            case 1:
                slideProperty = "translationY";
                gridIngsParent.setRotation(90f);
                gridIngsParent.setPivotX(0f);
                gridIngsParent.setPivotY(0f);
                // After the 90 degree rotation the panel's height spans the screen width; with
                // width 1080 and panelWidth 270, translationX is 1350 and translationY is -270
                // closed or 0 open, the two ends used by animatePanelOut.
                lp.height = screenWidth;
                gridIngsParent.setTranslationX(lp.height + panelWidth);
                if (!leftMenuOpen){
                    gridIngsParent.setTranslationY(-panelWidth);
                }
                else {
                    gridIngsParent.setTranslationY(0);
                }
                break;
            case 2:
                slideProperty = "translationY";
                gridIngsParent.setRotation(-90f);
                gridIngsParent.setPivotX(panelWidth);
                gridIngsParent.setPivotY(0);
                // With screenHeight 1920 and panelWidth 270, translationY is 1920 closed or 1650
                // open, the two ends used by animatePanelVertical.
                lp.height = screenWidth;
                gridIngsParent.setTranslationX(0);
                if (!leftMenuOpen){
                    gridIngsParent.setTranslationY(screenHeight);
                }
                else {
                    gridIngsParent.setTranslationY(screenHeight - panelWidth);
                }
                break;
        }
         gridIngsParent.setLayoutParams(lp);
    }

    @Override
    public void onImageCaptured(String newFilePath) {
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.filePath = newFilePath;
        cubeViewIng.type = 1;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
    }

    @Override
    public void onImageSelected(String newFilePath) {
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.type = 1;
        cubeViewIng.filePath = newFilePath;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
    }

    @Override
    public void onTextSaved(String newTitle, String newContent) {
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.type = 4;
        cubeViewIng.title = newTitle;
        cubeViewIng.content = newContent;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if ( imm != null){
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

        }

    }

    @Override
    public void onAudioSelected(String newFilePath) {
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.type = 3;
        cubeViewIng.filePath = newFilePath;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
    }

    @Override
    public void onPathReceived(String newFilePath) {
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.type = 3;
        cubeViewIng.filePath = newFilePath;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
    }

    @Override
    public void onCropResult(String newFilePath, String newVideoPath, String newTitle) {
        gridIngsParent.setVisibility(View.VISIBLE);
        footerParent.setVisibility(View.VISIBLE);
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.title = newTitle;
        cubeViewIng.filePath = newFilePath;
        cubeViewIng.videoPath = newVideoPath;
        cubeViewIng.type = 2;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
        // File.length returns 0 for a missing file, so only an existing video larger than 20971520
        // bytes (20 x 1024 x 1024) opens the editor with the too-long flag.
        File videopath = new File(newVideoPath);
        if (videopath.length() > 20971520L){
            openEditIngredient(cubeViewIng,ingredients.indexOf(cubeViewIng), true);
        }
    }

    @Override
    public void onPathPair(String newFilePath, String newVideoPath) {
        gridIngsParent.setVisibility(View.VISIBLE);
        footerParent.setVisibility(View.VISIBLE);
        CubeViewIng cubeViewIng = new CubeViewIng();
        cubeViewIng.filePath = newFilePath;
        cubeViewIng.videoPath = newVideoPath;
        cubeViewIng.type = 2;
        ingredients.add(cubeViewIng);
        showIngredientAdded();
        File videopath = new File(newVideoPath);
        // Same 20 MiB limit as onCropResult; the ingredient stays in the list while the editor is
        // open.
        if (videopath.length() > 20971520L){
            openEditIngredient(cubeViewIng,ingredients.indexOf(cubeViewIng), true);
        }
    }

    /**
     * After recreation the fragment fields are null, so the fragment in root_layout is looked up
     * by container id and the matching tab set and switch state are applied.
     */
    private void restoreState(Bundle savedInstanceState){
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_layout);
        if (fragment instanceof CubeFragmentCamera){
            switchToVideo.setClickable(false);
            switchToFoto.setClickable(false);
            setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            if (cameraFragment == null) cameraFragment =
                    (CubeFragmentCamera) getSupportFragmentManager().findFragmentById(R.id.root_layout);
            if (videoMode) showVideoTabs();
        }
        else if (fragment instanceof CubeFragmentAudio){
            if (audioFragment == null) audioFragment = (CubeFragmentAudio)
                    getSupportFragmentManager().findFragmentById(R.id.root_layout);
            showAudioTabs();
        }
        else if (fragment instanceof CubeFragmentText){
            if (textFragment == null) textFragment =
                    (CubeFragmentText) getSupportFragmentManager().findFragmentById(R.id.root_layout);
            showTextTabs();
        }
        // When the menu was saved open, the panel is moved out by its width from behind the
        // negative left margin of setupRecyclerView, where layoutGrid and the slides place it open.
        if (leftMenuOpen) {
            gridIngsParent.setTranslationX(panelWidth);
        }

        // The saved list is loaded only into an empty list, so entries are never added twice;
        // notifyDataSetChanged covers the whole batch.
        if (ingredients.isEmpty()) {
            @SuppressWarnings("unchecked")
            ArrayList<CubeViewIng> savedIngreds =
                    (ArrayList<CubeViewIng>) savedInstanceState.getSerializable("ingredients");
            if (savedIngreds != null) {
                ingredients.addAll(savedIngreds);
                ingredientsAdapter.notifyDataSetChanged();
            }

        }
    }


    @Override
    public void onItemClick(CubeViewIng ing, int position) {
        openEditIngredient(ing,position,false);
    }

    /**
     * Shows the system bars, remembers the entry and its position for onActivityResult, and passes
     * the entry itself as an extra to the editor.
     */
    private void openEditIngredient (CubeViewIng ing, int position, boolean tooLong){
        setUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        editedIngredient = ing;
        editedIndex = position;
        Intent intent = new Intent(this,EditIngredientActivity.class);
        intent.putExtra("ingredient",ing);
        if (tooLong){
            intent.putExtra("video_is_too_long", true);
        }
        startActivityForResult(intent,10017);
    }

    // activity fragments management.
    private void addFragment(Fragment fragment) {
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.root_layout, fragment, "cameraFrag");
        transaction.commit();
    }
    /**
     * Replaces whatever fragment root_layout holds, so only one capture or options fragment is
     * attached at a time.
     */
    private void replaceFragment(Fragment fragment){
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_layout, fragment, "cameraFrag");
        transaction.commit();
    }

    /**
     * resetLayouts puts the footer and panel upright first; the panel is closed and the accept
     * button is raised by the action bar height.
     */
    void switchToText (){
        resetLayouts();
        if (leftMenuOpen) toggleLeftMenu();
        setUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        textFragment = CubeFragmentText.newInstance("","");
        // A visible fragment is left as it is; otherwise it is put into the root layout.
        if (textFragment.isVisible()) {
            //Don't do anything
        }
        else replaceFragment(textFragment);
        showTextTabs();
        setAcceptButtonMargin(true);

    }

    /**
     * Same steps as switchToText, with the audio fragment coloured with the primary colour.
     */
    void switchToAudio(){
        resetLayouts();
        if (leftMenuOpen) toggleLeftMenu();
        setUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        audioFragment = CubeFragmentAudio.newInstance(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()));
        if (audioFragment.isVisible()) {
            //Don't do anything
        }
        else replaceFragment(audioFragment);
        showAudioTabs();
        setAcceptButtonMargin(true);

    }


    /**
     * Closes the panel, enters full screen and shows every tab except photo; the accept button
     * sits directly above the footer because there is no action bar in camera mode.
     */
    void switchToFoto() {
        if (leftMenuOpen) toggleLeftMenu();
        // The mode switches stay disabled until the camera fragment calls onCameraOpened.
        switchToVideo.setClickable(false);
        switchToFoto.setClickable(false);
        setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        cameraFragment = CubeFragmentCamera.newInstance(false,false);

        // The camera fragment may be switched to photo mode directly instead of being replaced;
        // resumeAfterRecording runs in either case.
        if (cameraFragment.isVisible()) cameraFragment.showPhotoMode();
        else replaceFragment(cameraFragment);
        cameraFragment.resumeAfterRecording();
        firstSeparator.setVisibility(View.GONE);
        secondSeparator.setVisibility(View.VISIBLE);
        thirdSeparator.setVisibility(View.VISIBLE);
        switchToFoto.setVisibility(View.GONE);
        switchToVideo.setVisibility(View.VISIBLE);
        switchToAudio.setVisibility(View.VISIBLE);
        switchToText.setVisibility(View.VISIBLE);
        setAcceptButtonMargin(false);
    }

    /**
     * Same steps as switchToFoto but with the camera in video mode and the video tab set.
     */
    void switchToVideo() {
        if (leftMenuOpen) toggleLeftMenu();
        switchToVideo.setClickable(false);
        switchToFoto.setClickable(false);
        setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        cameraFragment = CubeFragmentCamera.newInstance(true,false);
        if (cameraFragment.isVisible()) cameraFragment.showVideoMode();
        else replaceFragment(cameraFragment);
        cameraFragment.resumeAfterRecording();
        showVideoTabs();
        setAcceptButtonMargin(false);
    }

    /**
     * Hides the footer and panel and lets the keyboard pan the window; the options fragment gets a
     * fresh Cube and reports back through onCubeSaved or onOptionsCancelled.
     */
    void openCategoriesFragment (){
        setUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        gridIngsParent.setVisibility(View.GONE);
        footerParent.setVisibility(View.GONE);
        CubeOptionsFragment optionsFragment = CubeOptionsFragment.newInstance(
                new Cube()
        );
        replaceFragment(optionsFragment);
    }

    /**
     * menuState picks the slide that fits the current layout; each slide reads leftMenuOpen to
     * choose its direction, and any other menuState value does nothing.
     */
    void toggleLeftMenu(){
        switch (menuState){
            case 0:
                animatePanelIn();
                break;
            case 1:
                animatePanelOut();
                break;
            case 2:
                animatePanelVertical();
                break;

        }
    }

    /**
     * Upright layout: translationX slides between 0 (closed) and panelWidth (open).
     */
    private void animatePanelIn() {
        if (leftMenuOpen) animateProperty(panelWidth,0, slideProperty);
        else animateProperty(0,panelWidth, slideProperty);
    }

    /**
     * Layout 1: the slide runs between -panelWidth (closed) and 0 (open), matching layoutGrid case
     * 1.
     */
    private void animatePanelOut() {

        if (leftMenuOpen) animateProperty(0,-panelWidth, slideProperty);
        else animateProperty(-panelWidth,0, slideProperty);
    }

    /**
     * Layout 2: with screenHeight 1920 and panelWidth 270, the panel moves between 1920 (closed)
     * and 1650 (open).
     */
    private void animatePanelVertical() {
        if (leftMenuOpen) animateProperty(screenHeight-panelWidth, screenHeight, slideProperty);
        else animateProperty(screenHeight, screenHeight-panelWidth, slideProperty);
    }

    /**
     * ObjectAnimator drives the View property named by property (translationX or translationY) on
     * the panel from one value to the other.
     */
    private void animateProperty(float from, float to, String property){
        ObjectAnimator animation = ObjectAnimator.ofFloat(gridIngsParent, property, from, to);
        // Each slide takes 500 ms.
        animation.setDuration(500);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The open flag flips as the slide starts, so a second toggle started during the
                // 500 ms animation already sees the new state and does not repeat the same slide.
                leftMenuOpen = !leftMenuOpen;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }


    @Override
    public void onOrientationChanged(int orientation) {
        //Wait until the initial layout is measured before applying different ones
        if (footerParent.getMeasuredHeight() > 0 && footerParent.getMeasuredHeight() > 0) {
            // The value is stored for any orientation number, but only 0, 1 and 2 change the
            // layout.
            this.menuState = orientation;
            switch (orientation) {
                case 0:
                    resetLayouts();
                    break;
                case 1:
                    applyLayout(1);
                    break;
                case 2:
                    applyLayout(2);
                    break;
            }
        }
    }

    @Override
    public void onClose() {
        NoticeDialog.newInstance(R.string.salir_cubo_title, R.string.salir_cubo_text).show(getSupportFragmentManager(), "CONFIRM");
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        //Nothing to do here
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        //Nothing to do here
    }

    // Swipes open and close the ingredients panel, depending on the current orientation
    @Override
    public boolean onFling(MotionEvent start, MotionEvent finish, float velocityX, float velocityY) {
        try {
            switch (menuState){
                case 0:
                    if (start.getX() - finish.getX() > 6.0F &&
                            Math.abs(velocityX) > 100.0F) {
                        if (leftMenuOpen) toggleLeftMenu();
                    }
                    else if (finish.getX() - start.getX() > 6.0F &&
                            Math.abs(velocityX) > 100.0F) {

                        if (!leftMenuOpen) toggleLeftMenu();
                    }
                    break;
                case 1:
                    if (start.getY() - finish.getY() > 6.0F &&
                            Math.abs(velocityY) > 100.0F) {
                        if (leftMenuOpen) toggleLeftMenu();
                    }
                    else if (finish.getY() - start.getY() > 6.0F &&
                            Math.abs(velocityY) > 100.0F) {

                        if (!leftMenuOpen) toggleLeftMenu();
                    }
                    break;
                case 2:
                    if (start.getY() - finish.getY() > 6.0F &&
                            Math.abs(velocityY) > 100.0F) {
                        if (!leftMenuOpen) toggleLeftMenu();
                    }
                    else if (finish.getY() - start.getY() > 6.0F &&
                            Math.abs(velocityY) > 100.0F) {

                        if (leftMenuOpen) toggleLeftMenu();
                    }
                    break;
            }

        } catch (Exception e) {
            // nothing
        }
        return true;
    }

    protected void setUiVisibility (int visibility) {
        // Sets the whole flag set at once, so passing SYSTEM_UI_FLAG_VISIBLE also clears full
        // screen.
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    /**
     * The panel is a quarter of the shorter screen side, e.g. 270 px on a 1080 x 1920 display, so
     * it has the same width in every orientation.
     */
    private void measureScreen(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        if (screenHeight > screenWidth) panelWidth = screenWidth/4;
        else panelWidth  = screenHeight/4;
    }

    private void setupRecyclerView(){
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
                recyclerView.getLayoutParams();
        lp.width = panelWidth;
        ingredientsAdapter = new CubeIngAdapter(ingredients,
                lp.width - FileUtils.dpToPx(2.0),this);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        manager.setMeasuredDimension(panelWidth, screenHeight);
        FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams)
                gridIngsParent.getLayoutParams();
        // The negative left margin parks the panel just off the left edge, so translationX 0 is
        // the closed position.
        frameLayoutParams.leftMargin = lp.width * -1;
        recyclerView.setAdapter(ingredientsAdapter);
        // MoveSwipeCallback works through the adapter, which holds the same ingredients list.
        MoveSwipeCallback moveCallback = new MoveSwipeCallback(ingredientsAdapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(moveCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        // The listener removes itself on its first call, so the footer is measured only once,
        // after the first layout pass.
        footerParent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    // Ensure you call it only once :
                    @Override
                    public void onGlobalLayout() {

                        // Here you can get the size of views
                        footerParent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        footerHeight = footerParent.getMeasuredHeight();
                        footerWidth = footerParent.getMeasuredWidth();

                        // Bottom padding equal to the footer plus the accept button keeps the last
                        // items from being hidden behind them.
                        int bottomPadding = footerParent.getHeight()
                                + acceptCubeBtn.getHeight();
                        recyclerView.setPadding(0,0,0,bottomPadding);
                        // The camera is resumed and the accept button placed only now that the
                        // footer size is known.
                        if (cameraFragment != null) cameraFragment.resumeAfterRecording();
                        setAcceptButtonMargin(!cameraShown);


                    }

                });


    }



    private void resetLayouts(){
        layoutFooter(0);
        layoutGrid(0);
    }

    /**
     * The accept button sits just above the footer, plus the action bar height when that bar
     * shows; before the first layout footerHeight is 0. The margin is changed on the existing
     * params object and takes effect on the next layout pass.
     */
    private void setAcceptButtonMargin(boolean actionBarVisible){
        RelativeLayout.LayoutParams acceptBtnLayoutPms = (RelativeLayout.LayoutParams)
                acceptCubeBtn.getLayoutParams();

        if (!actionBarVisible){
            acceptBtnLayoutPms.bottomMargin = footerHeight;

        }
        else {
            acceptBtnLayoutPms.bottomMargin = footerHeight +
                    FileUtils.getActionBarHeight(this);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Full screen is reapplied whenever the window regains focus while the camera fragment is
        // shown, for example after a dialog closes.
        if (hasFocus){
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root_layout);
            if (fragment != null && fragment instanceof CubeFragmentCamera){
                setUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Called for each fragment attached through this activity's manager, including dialog
        // fragments, so attaching any non-camera fragment sets this to false.
        cameraShown = fragment instanceof CubeFragmentCamera;
    }

    @Override
    public void onConfirmed() {
        finish();
    }

    @Override
    public void onCubeSaved(Cube cube) {

        for (CubeViewIng cubeViewIng: ingredients){
            int position = ingredients.indexOf(cubeViewIng);
            Ingredient ing = new Ingredient();
            ing.isNew = true;
            if (!TextUtils.isEmpty(cubeViewIng.title)) ing.title = cubeViewIng.title;
            if (!TextUtils.isEmpty(cubeViewIng.content)) ing.text = cubeViewIng.content;
            ing.position = position;
            ing.gap = 1;
            switch (cubeViewIng.type){
                case 1:
                    ing.filePath = cubeViewIng.filePath;
                    ing.kind = "carousel";
                    break;
                case 2:
                    ing.videoPath = cubeViewIng.videoPath;
                    ing.filePath = cubeViewIng.filePath;
                    ing.kind = "video";
                    break;
                case 3:
                    ing.filePath = cubeViewIng.filePath;
                    ing.kind = "audio";
                    break;
                case 4:
                    ing.kind = "text";
                    break;

            }

            cube.ingredients.add(ing);
        }
        // The creator id comes from the stored settings and defaults to 0 when none is saved.
        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        cube.creator_user_id = settings.getInt("com.tortedex.beqbe.USER_ID",0);
        Calendar cal = Calendar.getInstance();
        cube.content_modified_at = cal.getTime();
        cube.updated_at= cal.getTime();


        Creation creation = new Creation();
        creation.name = cube.name;
        creation.creator_user_id = settings.getInt("com.tortedex.beqbe.USER_ID",0);
        creation.updated_at= cal.getTime();
        // The creation counts as public only when the privacy level is 3.
        creation.is_public = cube.privacy_level == 3;
        CreationStore.getInstance(this).addCreation(creation);


        this.showProgressDialog("");
        // The field is replaced before storing and uploading, so the CUBE_CREATE broadcast fills
        // its id into this same cube.
        this.cube = cube;
        CubeStore cubeStore = CubeStore.getInstance(this);
        cubeStore.addCube(this.cube);
        // The upload result arrives as a CUBE_CREATE local broadcast handled by uploadReceiver,
        // which dismisses the progress dialog shown above.
        CubeActionsIntentService.startCreateCube(this, cube);
    }

    @Override
    public void onCubeDeleted() {
        //Nothing here
    }
}
