package com.tortedex.beqbe.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.tortedex.beqbe.creditagricolenx.R;

/**
 * Pantalla para la elección de una foto usada en la sección.
 * 1. Tomar una foto (CubeFragmentCamera)
 * 2. Editar la imagen (Recorte)
 * 3. Elegir un filtro para la imagen.
 */
public class ChoseCubeImageActivity extends AppCompatActivity
        implements CubeFragmentCamera.OnMediaTakenListener, ChoseCubeImageActivityFragment.ImageEditListener {
    /** Spinner de progreso*/
    private ProgressDialog progressDialog;
    /**
     * Parar el spinner de progreso
     */
    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }
    /**
     * Mostrar el spinner de progreso
     */
    protected void showProgress() {
        // One dialog is reused for every call, and show is skipped when it is already on screen so
        // it is not stacked.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.setCancelable(false);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    /**
     * Cargar el fragmento para editar el crop y filtros.
     * @param filePath ruta de la imagen.
     */
    @Override
    public void onImageCaptured(String filePath) {
        ChoseCubeImageActivityFragment f = ChoseCubeImageActivityFragment.newInstance(filePath);
        // Replaces the camera fragment with the editor; the tag "cameraFrag" is reused for
        // whatever fragment fills root_layout.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_layout, f, "cameraFrag");
        transaction.commit();
    }
    /**
     * Cargar el fragmento de edición con la imagen elegida.
     * @param filePath ruta de la imagen.
     */
    @Override
    public void onImageSelected(String filePath) {
        ChoseCubeImageActivityFragment f = ChoseCubeImageActivityFragment.newInstance(filePath);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_layout, f, "cameraFrag");
        transaction.commit();
    }
    @Override
    public void onOrientationChanged(int orientation) {
    }
    @Override
    public void onCropResult(String filePath, String videoPath, String title) {
    }
    /**
     * Terminar esta actividad y enviar la respuesta con la ruta del archivo.
     * @param filePath ruta de la imagen.
     */
    @Override
    public void onImageSaved(String filePath) {
        // The launching intent itself is returned as the result, with the saved path added under
        // "image_path".
        Intent intent = getIntent();
        intent.putExtra("image_path", filePath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    /**
     * Terminar esta actividad y enviar el resultado sin respuesta.
     */
    @Override
    public void onClose() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
    /**
     * Preparar los componentes y cargar el fragmento para capturar una imagen.
     * @param savedInstanceState Bundle con el estado guardado, null la primera vez.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_cube_image);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ButterKnife.bind(this);
        // The camera is added only on first creation; after recreation the restored fragment is
        // found in root_layout and put back with the same tag.
        if (savedInstanceState == null) {
            CubeFragmentCamera f = CubeFragmentCamera.newInstance(false, true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.root_layout, f, "cameraFrag");
            transaction.commit();
        } else {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.root_layout);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_layout, f, "cameraFrag");
            transaction.commit();
        }
    }
    /**
     * Volver a cargar el fragmento de la cámara.
     */
    @Override
    public void onCameraRequested() {
        //Recrear el fragmento de la cámara
        CubeFragmentCamera f = CubeFragmentCamera.newInstance(false, true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.root_layout, f, "cameraFrag");
        transaction.commit();
    }
    @Override
    public void onCameraOpened() {}
    @Override
    public void onCameraClosed() {}
    @Override
    public void onVideoRecordingStarted() {}
    @Override
    public void onPathPair(String thumbPath, String videoPath) {}
    @Override
    public void onPathReceived(String filePath) {}
}
