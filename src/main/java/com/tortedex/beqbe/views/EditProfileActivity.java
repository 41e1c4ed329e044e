/*
 * Shows the signed-in user's profile in editable fields and lets the user change the picture,
 * personal data, links and preferences, save, sign out or open related screens. The cached profile
 * from ProfileController is shown first, and then a fresh one is requested through
 * MyIntentService. Every service result returns as a local broadcast that the receiver handles,
 * and the receiver is registered only between onResume and onPause. Text fields are copied into
 * profile only by saveProfile, while the gender, type and country pickers write to profile
 * directly. A spinner dialog is shown when a request starts and hidden on any broadcast received.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mukesh.countrypicker.Country;
import com.mukesh.countrypicker.CountryPicker;
import com.mukesh.countrypicker.CountryPickerListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Asset;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.PersonalData;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener, YearPickerDialog.YearPickerListener, OptionPickerDialog.OptionPickerListener {
    /**
     * Null until ProfileController has one cached or a GET_PROFILE broadcast arrives; onClick
     * guards the actions that read it.
     */
    private Profile profile;
    /**
     * Read from the "open_grid" extra. It hides the sign-out entry and changes what back and a
     * successful save open.
     */
    private boolean fromGrid = false;
    private RequestOptions requestOptions;
    /**
     * Kept so the retry action on a failed image upload can resend the same asset.
     */
    private Asset asset;
    private BroadcastReceiver receiver;

    private ProgressDialog progressDialog;

    private AppCompatImageView avatarView;

    private EditText nameEdit;
    private EditText descriptionEdit;
    private EditText genderEdit;
    private EditText typeEdit;
    private EditText birthdateEdit;
    private EditText countryEdit;
    private EditText cityEdit;

    /**
     * Safe to call before any dialog exists, since it checks for null first.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }
    }

    private void launchImagePicker() {
        Intent intent = new Intent(this, ChoseCubeImageActivity.class);
        // The result returns to onActivityResult under request code 7777.
        startActivityForResult(intent, 7777);
    }

    /**
     * Only non-empty fields overwrite profile values, so clearing a field keeps the old value. A
     * birth year that is not a number is logged and the old year kept. It relies on bindProfile
     * having created personalData, which happens whenever profile is non-null.
     */
    private void saveProfile() {
        if (!TextUtils.isEmpty(nameEdit.getText())) {
            profile.name = nameEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(descriptionEdit.getText())) {
            profile.description = descriptionEdit.getText().toString();
        }
        if (!TextUtils.isEmpty(birthdateEdit.getText())) {
            try {
                profile.personalData.birthyear = Integer.parseInt(birthdateEdit.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(cityEdit.getText())) {
            profile.personalData.city = cityEdit.getText().toString();
        }
        // The edited profile goes to ProfileController before onClick starts the upload.
        ProfileController.getInstance(this).saveProfile(profile);
    }

    private void initRequestOptions() {
        // Created once and reused. bindProfile and onActivityResult both apply it, so it must
        // exist before either loads an image.
        if (requestOptions == null) {
            requestOptions = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.default_picture);
        }
    }

    /**
     * Fills the fields from profile, writing only non-empty values so layout defaults stay
     * otherwise. It also creates personalData when missing, which later writes to personalData
     * depend on.
     */
    private void bindProfile() {
        if (!TextUtils.isEmpty(profile.name)) {
            nameEdit.setText(profile.name);
        }
        if (!TextUtils.isEmpty(profile.description)) {
            descriptionEdit.setText(profile.description);
        }
        if (profile.personalData == null) {
            profile.personalData = new PersonalData();
        }
        if (!TextUtils.isEmpty(profile.personalData.country)) {
            // The stored country may be a longer name or a two-letter code, so a length over 2
            // picks the lookup. For example, "ES" has length 2 and goes to Country.getCountryByISO.
            Country country = profile.personalData.country.length() > 2 ?
                    Country.getCountryByName(profile.personalData.country) :
                    Country.getCountryByISO(profile.personalData.country);
            if (country != null) {
                countryEdit.setText(country.getName());
            }
        }
        if (!TextUtils.isEmpty(profile.personalData.city)) {
            cityEdit.setText(profile.personalData.city);
        }
        if (!TextUtils.isEmpty(profile.personalData.gender)) {
            // Gender and person type are matched ignoring case. Any other stored value leaves the
            // field unchanged.
            if ("female".equalsIgnoreCase(profile.personalData.gender)) {
                genderEdit.setText(R.string.femenino);
            } else if ("male".equalsIgnoreCase(profile.personalData.gender)) {
                genderEdit.setText(R.string.masculino);
            }
        }
        if (!TextUtils.isEmpty(profile.person_type)) {
            if ("legal".equalsIgnoreCase(profile.person_type)) {
                typeEdit.setText(R.string.empresa);
            } else if ("natural".equalsIgnoreCase(profile.person_type)) {
                typeEdit.setText(R.string.persona);
            }
        }
        int year = profile.personalData.birthyear;
        // A birth year of 0 is treated as unset and leaves the field empty.
        if (year != 0) {
            birthdateEdit.setText(String.valueOf(year));
        }
        initRequestOptions();
        RequestBuilder<Drawable> gluBuilder = Glide.with(this).load(profile.thumbnail);
        gluBuilder.apply(requestOptions);
        gluBuilder.into(avatarView);
    }

    private void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(message);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result returns early, whatever the request code.
        if (resultCode == AppCompatActivity.RESULT_CANCELED) return;
        if (resultCode == AppCompatActivity.RESULT_OK) {
            // 10011 is the gallery pick started below; its Uri is handled like the chooser's.
            if (requestCode == 7777 || requestCode == 10011) {
                if (data != null) {
                    // Path choice: a returned Uri is copied to a private file and that file's path
                    // is used, or the Uri's own path if copying fails; with no Uri, the
                    // "image_path" extra is used.
                    String path = null;
                    Uri uri = data.getData();
                    if (uri != null) {
                        try {
                            File tmp = saveUriToFile(uri);
                            path  = tmp.getPath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            path = uri.getPath();
                        }
                    } else {
                        path = data.getStringExtra("image_path");
                    }
                    asset = new Asset();
                    asset.filePath = path;
                    // The upload starts and the new image is shown at once. The dialog stays until
                    // the UPDATE_PROFILE_IMAGE broadcast.
                    MyIntentService.startUpdateProfileImage(this, asset);
                    RequestBuilder<Drawable> gluBuilder = Glide.with(this).load(path);
                    gluBuilder.apply(requestOptions);
                    gluBuilder.into(avatarView);
                    showProgressDialog(getString(R.string.actualizando_imagen));
                }
            } else if (requestCode == 7997) {
                // Request 7997 returns from UserPrefsActivity with the chosen category ids.
                if (data.hasExtra("cube_cats")) {
                    profile.category_ids = data.getIntegerArrayListExtra("cube_cats");
                }
            } else if (requestCode == 7998) {
                // Request 7998 returns from UserRedesActivity with the edited link list.
                if (data.hasExtra("user_links")) {
                    profile.links = (ArrayList) data.getSerializableExtra("user_links");
                }
            }
        } else if (resultCode == 1114) {
            Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(choosePictureIntent, 10011);
        }
    }

    /**
     * With fromGrid, back opens MainCubesActivity and ends this screen. Each setFlags call
     * replaces the flags set before it, so the intent ends with FLAG_ACTIVITY_CLEAR_TOP alone.
     */
    public void onBackPressed() {
        if (fromGrid) {
            Intent backIntent = new Intent(this, MainCubesActivity.class);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(backIntent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. The actions that start a service request also show
        // the dialog, and the receiver clears it when the result arrives.
        switch (v.getId()) {
            case R.id.cancelEditProfile:
                finish();
                break;
            case R.id.saveProfile:
                // Until the profile has arrived, taps that read or change it are ignored.
                if (profile == null) break;
                saveProfile();
                // saveProfile copies the fields into profile before the service uploads it. The
                // dialog stays until the UPDATE_PROFILE broadcast.
                showProgressDialog(getString(R.string.guardando_perfil));
                MyIntentService.startUpdateProfile(this, profile);
                break;
            case R.id.cerrarSesionTxt:
                showProgressDialog(getString(R.string.closing_sesion));
                // The service replies with CLOSE_SESSION, and on success the receiver clears
                // settings and returns to HomeActivity.
                MyIntentService.startCloseSession(this);
                break;
            case R.id.buscarAmigosTxt:
                startActivity(new Intent(this, ContactsActivity.class));
                break;
            case R.id.notificacionesTxt:
                startActivity(new Intent(this, NotificationsActivity.class));
                break;
            case R.id.idiomaTxt:
                startActivity(new Intent(this, SelectLanguageActivity.class));
                break;
            case R.id.redesSociales:
                if (profile == null) break;
                Intent intentRedes = new Intent(this, UserRedesActivity.class);
                intentRedes.putExtra("user_links", profile.links);
                startActivityForResult(intentRedes, 7998);
                break;
            case R.id.misGustos:
                if (profile == null) break;
                Intent intent = new Intent(this, UserPrefsActivity.class);
                intent.putExtra("user_prefs", profile.category_ids);
                startActivityForResult(intent, 7997);
                break;
            case R.id.imagePerfilBtn:
                launchImagePicker();
                break;
            case R.id.fecha_nacimiento:
                // The picked year only reaches the field through onYearPicked. It is copied into
                // profile later by saveProfile.
                YearPickerDialog.newInstance().show(getSupportFragmentManager(), "DatePicker");
                break;
            case R.id.sexo:
                if (profile == null) break;
                OptionPickerDialog.newInstance(R.array.sexos, R.string.pick_gender).show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.tipo_usuario:
                if (profile == null) break;
                OptionPickerDialog.newInstance(R.array.tipos, R.string.user_type).show(getSupportFragmentManager(), "CustomPickerFragment");
                break;
            case R.id.txtConditionsProfile:
                // The result arrives as GET_CUBE_BYSLUG_NOTOKEN and opens the returned cube in
                // CubeActivityWebView.
                MyIntentService.startGetCubeBySlugNoToken(this, getString(R.string.termsAndConditionsUrl));
                break;
            case R.id.pais_usuario:
                if (profile == null) break;
                CountryPicker picker = CountryPicker.newInstance("Elige País");
                picker.setStyle(DialogFragment.STYLE_NORMAL, R.style.AppCompatAlertDialogStyleTres);
                picker.setListener(new CountryPickerListener() {
                    @Override
                    public void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID) {
                        countryEdit.setText(name);
                        // The code is stored, not the name. On the next bind, a two-letter value
                        // is looked up as an ISO code.
                        profile.personalData.country = code;
                    }
                });
                picker.show(getSupportFragmentManager(), "COUNTRY_PICKER");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_profile);
        initRequestOptions();
        // May be null when nothing is cached. The request below fills it in through the
        // GET_PROFILE broadcast.
        profile = ProfileController.getInstance(this).getProfile();
        Bundle b = getIntent().getExtras();
        if (b != null) {
            fromGrid = b.getBoolean("open_grid", false);
        }
        if (fromGrid) {
            findViewById(R.id.cerrarSesionTxt).setVisibility(View.GONE);
        }
        SharedPreferences sp = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        // With no stored user id, 0 is sent to the service.
        int userId = sp.getInt("com.tortedex.beqbe.USER_ID", 0);
        MyIntentService.startGetProfile(this, userId, true);
        findViewById(R.id.cancelEditProfile).setOnClickListener(this);
        findViewById(R.id.saveProfile).setOnClickListener(this);
        findViewById(R.id.redesSociales).setOnClickListener(this);
        findViewById(R.id.misGustos).setOnClickListener(this);
        findViewById(R.id.imagePerfilBtn).setOnClickListener(this);
        findViewById(R.id.cerrarSesionTxt).setOnClickListener(this);
        findViewById(R.id.buscarAmigosTxt).setOnClickListener(this);
        findViewById(R.id.notificacionesTxt).setOnClickListener(this);
        findViewById(R.id.idiomaTxt).setOnClickListener(this);
        findViewById(R.id.txtConditionsProfile).setOnClickListener(this);
        avatarView = findViewById(R.id.userAvatar);
        nameEdit = findViewById(R.id.nombre_usuario);
        descriptionEdit = findViewById(R.id.descripcion);
        genderEdit = findViewById(R.id.sexo);
        typeEdit = findViewById(R.id.tipo_usuario);
        birthdateEdit = findViewById(R.id.fecha_nacimiento);
        countryEdit = findViewById(R.id.pais_usuario);
        cityEdit = findViewById(R.id.ciudad_usuario);
        // bindProfile runs here only for a cached profile. Otherwise it runs when the receiver
        // gets GET_PROFILE.
        if (profile != null) {
            bindProfile();
        }
        birthdateEdit.setOnClickListener(this);
        typeEdit.setOnClickListener(this);
        genderEdit.setOnClickListener(this);
        countryEdit.setOnClickListener(this);
        // Built here but registered in onResume, so broadcasts that arrive before the first
        // onResume are not seen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any handled broadcast hides the dialog, even one unrelated to the request that
                // showed it.
                hideProgressDialog();
                if ("com.tortedex.beqbe.services.action.UPDATE_PROFILE".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.edit_prof_parent), R.string.error_guardar_perfil, Snackbar.LENGTH_LONG);
                        // Retry resends the current profile, including edits made since the failed
                        // save.
                        snackbar.setAction("REINTENTAR", new View.OnClickListener() {
                            public void onClick(View view) {
                                showProgressDialog(getString(R.string.guardando_perfil));
                                MyIntentService.startUpdateProfile(EditProfileActivity.this, profile);
                            }
                        });
                        snackbar.show();
                    } else {
                        // On success the screen closes. From the grid it first opens
                        // MainCubesActivity, marked FLAG_ACTIVITY_NO_HISTORY.
                        if (fromGrid) {
                            Intent backIntent = new Intent(EditProfileActivity.this, MainCubesActivity.class);
                            backIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            startActivity(backIntent);
                        }
                        finish();
                    }
                } else if ("com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.edit_prof_parent), R.string.error_actualizar_imagen_perfil, Snackbar.LENGTH_LONG);
                        snackbar.setAction(R.string.retry, new View.OnClickListener() {
                            public void onClick(View view) {
                                showProgressDialog(getString(R.string.actualizando_imagen));
                                MyIntentService.startUpdateProfileImage(EditProfileActivity.this, asset);
                            }
                        });
                        snackbar.show();
                    } else {
                        Snackbar.make(findViewById(R.id.edit_prof_parent), R.string.imagen_actualizada, Snackbar.LENGTH_LONG).show();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    Profile profileExtra = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                    // A received profile replaces the current one only when there is no current
                    // profile or the hashCodes differ. Otherwise the fields are not rewritten.
                    if (profileExtra != null && (profile == null || profileExtra.hashCode() != profile.hashCode())) {
                        profile = profileExtra;
                        bindProfile();
                    }
                } else if ("com.tortedex.beqbe.services.action.CLOSE_SESSION".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_cerrando_sesion, Toast.LENGTH_SHORT).show();
                    } else {
                        // Sign-out clears every key in the settings file, the stored user id
                        // included. NEW_TASK plus CLEAR_TASK then makes HomeActivity the only
                        // screen in a new task.
                        SharedPreferences settings = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.clear();
                        editor.apply();
                        Intent backIntent = new Intent(EditProfileActivity.this, HomeActivity.class);
                        backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(backIntent);
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        Cube cube = (Cube)intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        // A success broadcast without a cube is ignored.
                        if (cube == null) return;
                        Intent startIntent = new Intent(EditProfileActivity.this, CubeActivityWebView.class);
                        startIntent.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                        startIntent.putExtra("com.tortedex.beqbe.CUBE", cube);
                        startActivity(startIntent);
                        finish();
                    }
                }
            }
        };
    }

    protected void onPause() {
        super.onPause();
        hideProgressDialog();
        // Broadcasts sent while paused are not received, so results that finish in the background
        // are missed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE");
        filter.addAction("com.tortedex.beqbe.services.action.UPDATE_PROFILE");
        filter.addAction("com.tortedex.beqbe.services.action.CLOSE_SESSION");
        filter.addAction("com.tortedex.beqbe.services.action.UPDATE_PROFILE_IMAGE");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    public void onGenderPicked(String value, int position) {
        // Position 0 stores "female" and 1 stores "male"; any other position changes only the
        // shown text.
        switch (position) {
            case 0:
                profile.personalData.gender = "female";
                break;
            case 1:
                profile.personalData.gender = "male";
                break;
        }
        if (genderEdit != null) {
            genderEdit.setText(value);
        }
    }

    @Override
    public void onYearPicked(int year) {
        // Only the text changes here. saveProfile parses it into birthyear.
        if (birthdateEdit != null) {
            birthdateEdit.setText(String.valueOf(year));
        }
    }

    private File saveUriToFile(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);
        // The copy gets a random UUID name in the app's files directory, with the extension that
        // FileUtils reports for the Uri.
        File outputFile = new File(getFilesDir(), UUID.randomUUID().toString() + "." + FileUtils.getFileExtension(this, uri));
        outputFile.createNewFile();
        FileUtils.copyStreamToFile(input, outputFile);
        return outputFile;
    }

    @Override
    public void onTypePicked(String value, int position) {
        // Position 0 stores "natural" and 1 stores "legal", which bindProfile maps back to the
        // persona and empresa strings.
        switch (position) {
            case 0:
                profile.person_type = "natural";
                break;
            case 1:
                profile.person_type = "legal";
                break;
        }
        if (typeEdit != null) {
            typeEdit.setText(value);
        }
    }
}
