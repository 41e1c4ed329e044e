/*
 * Hosts one fragment chosen by the intent and turns its callbacks into an activity result. Every
 * media and text callback goes through returnIngredient, which wraps the path or text in a new
 * Ingredient marked as new; the options callbacks return the edited cube, start a delete, or just
 * close.
 */
package com.tortedex.beqbe.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.CubeActionsIntentService;

/**
 * Adds one ingredient to a cube being edited, or edits its options. "ing_type" picks the screen:
 * 1 photo, 2 video, 3 audio, 4 text, 5 cube options (with the cube). The new ingredient returns
 * under "new_ingredient", changed options under "update_cube" with the cube, and a deleted cube
 * as result code 1116.
 */
public class AddIngredientActivity extends AppCompatActivity implements
        CubeFragmentCamera.OnMediaTakenListener,
        CubeFragmentAudio.AudioFragmentListener,
        CubeFragmentText.TextSaveListener,
        CubeOptionsFragment.OptionsListener {

    private Cube cube;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ingredient);
        // Read on every creation, including after a restore, since onCubeDeleted takes its id from
        // this field.
        cube = (Cube) getIntent().getSerializableExtra("com.tortedex.beqbe.CUBE");
        // After a restore the fragment manager brings the fragment back itself, so adding one here
        // again would stack a second copy.
        if (savedInstanceState != null) return;
        Fragment fragment;
        // A missing or unknown type falls to the default photo camera; the video case differs from
        // it only in the first flag.
        switch (getIntent().getIntExtra("ing_type", 1)) {
            case 2:
                fragment = CubeFragmentCamera.newInstance(true, false);
                break;
            case 3:
                fragment = CubeFragmentAudio.newInstance(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, getTheme()));
                break;
            case 4:
                fragment = CubeFragmentText.newInstance("", "");
                break;
            case 5:
                fragment = CubeOptionsFragment.newInstance(cube);
                break;
            default:
                fragment = CubeFragmentCamera.newInstance(false, false);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, fragment).commit();
    }

    /**
     * An empty title or text is not copied, so the Ingredient keeps its own defaults for them;
     * videoPath is non-null only on the video callbacks.
     */
    private void returnIngredient(String kind, String filePath, String videoPath, String title, String text) {
        Ingredient ing = new Ingredient();
        ing.isNew = true;
        ing.kind = kind;
        ing.filePath = filePath;
        ing.videoPath = videoPath;
        if (!TextUtils.isEmpty(title)) ing.title = title;
        if (!TextUtils.isEmpty(text)) ing.text = text;
        Intent data = new Intent();
        data.putExtra("new_ingredient", ing);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onImageSelected(String imagePath) {
        // Picked and captured photos are both returned as kind carousel.
        returnIngredient("carousel", imagePath, null, null, null);
    }

    @Override
    public void onImageCaptured(String imagePath) {
        returnIngredient("carousel", imagePath, null, null, null);
    }

    @Override
    public void onPathPair(String thumbPath, String videoPath) {
        // Both video callbacks return kind video; only the crop one also carries a title.
        returnIngredient("video", thumbPath, videoPath, null, null);
    }

    @Override
    public void onCropResult(String filePath, String videoPath, String title) {
        returnIngredient("video", filePath, videoPath, title, null);
    }

    @Override
    public void onPathReceived(String audioPath) {
        returnIngredient("audio", audioPath, null, null, null);
    }

    @Override
    public void onAudioSelected(String file) {
        returnIngredient("audio", file, null, null, null);
    }

    @Override
    public void onTextSaved(String title, String text) {
        returnIngredient("text", null, null, title, text);
    }

    @Override
    public void onCubeSaved(Cube cube) {
        Intent data = new Intent();
        // The flag tells the caller that this result holds options, not a new ingredient.
        data.putExtra("update_cube", true);
        data.putExtra("com.tortedex.beqbe.CUBE", cube);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCubeDeleted() {
        // The delete is handed to the service and the activity ends without waiting for it; the
        // caller sees only code 1116.
        CubeActionsIntentService.startDeleteCube(this, cube.id);
        setResult(1116);
        finish();
    }

    @Override
    public void onOptionsCancelled() {
        finish();
    }

    @Override
    public void onClose() {
        finish();
    }

    /**
     * The camera fragment's event callbacks need no handling on this screen.
     */
    @Override
    public void onOrientationChanged(int orientation) {
    }

    @Override
    public void onVideoRecordingStarted() {
    }

    @Override
    public void onCameraOpened() {
    }

    @Override
    public void onCameraClosed() {
    }
}
