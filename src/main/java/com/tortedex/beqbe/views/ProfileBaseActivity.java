/*
 * Shared base for screens that show a user profile. onCreate works out the profile and the user id
 * from the launching Intent, or from the cached own profile and the stored settings. It then shows
 * the spinner and asks MyIntentService for that profile, or finishes when no id is found.
 * Subclasses call bindProfileHeader to fill the name, avatar and backdrop and createCubeMenu to
 * attach the menu. Both must run after super.onCreate, because they read the profile and isMine
 * fields set there. Instance state keeps the profile and id across recreation, and the menu
 * controller saves and restores its cube position around pause and resume.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;

import java.io.Serializable;

/**
 * Common to all activities in which a profile is presented.
 */
public class ProfileBaseActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener, ControllerHost {

    /**
     * Profile being shown; null until it comes from the Intent, the cached own profile or restored
     * state.
     */
    protected Profile profile;
    /**
     * Id of the profile's user; 0 means unknown, and onCreate finishes the screen when it stays 0.
     */
    protected int userId = 0;
    /**
     * Set through createCubeMenu or setMenuController; onResume and onPause use it.
     */
    protected CubeMenuController menuController;
    /**
     * True when the Intent's IS_MINE extra asks for the signed-in user's own profile; it picks the
     * menu type and allows the fallbacks to the cached profile and the stored id.
     */
    protected boolean isMine = false;

    public ActivityHolder getActivityHolder(){
        return ActivityHolder.getInstance();
    }


    /**
     * Fills only what the profile has: an empty name leaves the text view as laid out, and an
     * empty thumbnail starts no load for the avatar or the backdrop. Needs a content view with the
     * main_backdrop, user_name and user_avatar views.
     */
    protected void bindProfileHeader(){
        ImageView backdrop = findViewById(R.id.main_backdrop);

        TextView profileName = findViewById(R.id.user_name);
        // set name if available immediately
        if (profile != null && !TextUtils.isEmpty(profile.name)) {
            profileName.setText(profile.name);
        }
        CircleImageView avatar = findViewById(R.id.user_avatar);
        if (profile != null && !TextUtils.isEmpty(profile.thumbnail)){
            // One options object serves both requests, so the avatar and the backdrop show the
            // same default picture while loading and on failure.
            RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .placeholder(R.drawable.default_picture)
                    .error(R.drawable.default_picture);
            RequestBuilder<Drawable> avatarRequest = Glide.with(this).load(profile.thumbnail);
            avatarRequest.apply(options);
            avatarRequest.into(avatar);
            // do cheating for getting bigger thumb
            String bigImage = profile.thumbnail.replace("crop", "max").replace("220", "800");
            RequestBuilder<Drawable> backgroundRequest = Glide.with(this).load(bigImage);
            backgroundRequest.apply(options);
            backgroundRequest.into(backdrop);
        }
    }


    /**
     * Reads isMine, so it gives the own-profile menu only when called after onCreate has read the
     * extras.
     */
    protected void createCubeMenu(ViewGroup rootView){
        if (isMine){
            setMenuController(new CubeMenuController(this, rootView, CubeMenuController.Type.USER_PROFILE));
        } else {
            setMenuController(new CubeMenuController(this, rootView, CubeMenuController.Type.OTHER_PROFILE));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHolder().setActivity(this);

        // Id lookup order: the profile extra's creator_user_id comes first, and the USER_ID extra
        // is used only when that left 0. For example, a profile with creator_user_id 0 and USER_ID
        // 42 gives 42.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            isMine = extras.getBoolean("com.tortedex.beqbe.IS_MINE", false);
            Serializable profileExtra = extras.getSerializable("com.tortedex.beqbe.PROFILE");
            if (profileExtra != null) {
                profile = (Profile) profileExtra;
                // set the user id of the profile
                userId = profile.creator_user_id;
            }
            if (userId == 0 && extras.getInt("com.tortedex.beqbe.USER_ID", 0) != 0) {
                userId = extras.getInt("com.tortedex.beqbe.USER_ID", 0);
            }
        }

        // Fallbacks apply only to the own profile; for anyone else a missing profile or id stays
        // missing. With IS_MINE true the cached profile replaces any profile from the Intent, and
        // the settings id is read only when no id was found yet.
        if (profile == null || userId == 0) {
            if (isMine) {
                profile = ProfileController.getInstance(this).getProfile(); // try retrieving my profile
                // get user id from my settings
                if (userId == 0) {
                    SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
                    userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
                }
            }
        }

        // if we still do not have an user id, we cannot continue
        if (userId != 0) {
            // No message is passed, so the spinner shows without text.
            showProgressDialog(null);
            MyIntentService.startGetProfile(this, userId, isMine);
        } else {
            finish();
        }
    }

    /**
     * Takes a follow or unfollow result: the progress dialog closes and the usual toast shows.
     * On success only the local flag changes; it decides whether the next tap follows or
     * unfollows.
     */
    protected void onFollowResult(Intent intent) {
        dismissProgressDialog();
        // The broadcast action tells follow from unfollow; any action other than FOLLOW_USER is
        // treated as unfollow.
        boolean follow = "com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction());
        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false))
            Toast.makeText(this, follow ? R.string.error_following_user : R.string.error_unfollowing_user, Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(this, follow ? R.string.following_user : R.string.unfollowing_user, Toast.LENGTH_LONG).show();
            profile.followed_by_profile = follow;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
        // Null when no subclass has created the menu yet.
        if (menuController != null) {
            menuController.saveCubePosition();
            menuController.setJoystickOpen(false);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so restored values replace those worked out there; keys absent from
        // the bundle leave them as they are.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("com.tortedex.beqbe.PROFILE")) {
                profile = (Profile) savedInstanceState.getSerializable("com.tortedex.beqbe.PROFILE");
            }
            if (savedInstanceState.containsKey("com.tortedex.beqbe.PROFILE_ID")) {
                userId = savedInstanceState.getInt("com.tortedex.beqbe.PROFILE_ID", 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        menuController.restoreCubePosition();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes only a non-null profile and a non-zero id, which matches the containsKey checks
        // in onRestoreInstanceState. The id is saved under PROFILE_ID, not the USER_ID key used by
        // Intents.
        super.onSaveInstanceState(outState);
        if (profile != null) {
            outState.putSerializable("com.tortedex.beqbe.PROFILE", profile);
        }
        if (userId != 0) {
            outState.putInt("com.tortedex.beqbe.PROFILE_ID", userId);
        }
    }


    @Override
    public void onConfirmed() {
        // Reply to the NoticeDialog confirm button: opens HomeActivity on top, without finishing
        // this screen.
        Intent loginIntent = new Intent(this, HomeActivity.class);
        startActivity(loginIntent);
    }

    @Override
    public CubeMenuController getMenuController() {
        return menuController;
    }

    public void setMenuController(CubeMenuController menuController) {
        this.menuController = menuController;
    }
}
