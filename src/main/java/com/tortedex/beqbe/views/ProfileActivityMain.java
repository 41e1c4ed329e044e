/*
 * Runs the user's own profile screen: it binds the header from the held profile and opens the
 * collections, followers or followed screens from three tiles. Each of those screens receives
 * IS_MINE true and the current profile. Launch extras can jump straight to one of them, and the
 * cube menu's profile button opens EditProfileActivity. A receiver for GET_PROFILE, registered in
 * onResume and removed in onPause, rebinds the header when a profile arrives. onResume also adopts
 * the ProfileController profile when its thumbnail or name differs.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.share.widget.ShareDialog;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.RegisterContract;
import com.tortedex.beqbe.model.Profile;

public class ProfileActivityMain extends ProfileBaseActivity implements RegisterContract, View.OnClickListener, CubeMenuController.ButtonListener {

    /**
     * Created in onCreate and fed every activity result, so onActivityResult depends on onCreate
     * having run.
     */
    private CallbackManager callbackManager;

    /**
     * Handles only GET_PROFILE; it exists between onResume and onPause.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onButtonClicked(int buttonId) {
        switch (buttonId) {
            // Only the profile button is handled; other menu buttons do nothing here.
            case R.id.btn_profile: {
                Intent intent = new Intent(this, EditProfileActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are forwarded so the callback manager can deliver them to its
        // registered callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Receives clicks from the three tiles that onCreate wires to this listener.
        switch (view.getId()) {
            case R.id.collectionsRelParent:
                openCollections();
                break;
            case R.id.seguidoresRelParent:
                openFollowers();
                break;
            case R.id.seguidosRelParent:
                openFollowed();
                break;
        }
    }

    /**
     * Each open helper passes IS_MINE true and whatever profile this screen holds at that moment.
     */
    private void openCollections() {
        Intent intent = new Intent(this, ProfileActivity2.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
        startActivity(intent);
    }
    private void openFollowed() {
        Intent intent = new Intent(this, ProfileActivityFollowed.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
        startActivity(intent);
    }
    private void openFollowers() {
        Intent intent = new Intent(this, ProfileActivityFollowers.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
        startActivity(intent);
    }
    /**
     * Reached only through the go_to_creations launch extra.
     */
    private void openCreations() {
        Intent intent = new Intent(this, ProfileActivityCreations.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pofile_main2);

        callbackManager = CallbackManager.Factory.create();
        new ShareDialog(this);

        bindProfileHeader();

        // The three tiles share this activity as their click listener.
        findViewById(R.id.collectionsRelParent).setOnClickListener(this);
        findViewById(R.id.seguidoresRelParent).setOnClickListener(this);
        findViewById(R.id.seguidosRelParent).setOnClickListener(this);

        createCubeMenu((ViewGroup) findViewById(R.id.app_bar).getParent());
        menuController.setButtonListener(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Only the first true flag is followed, in the order creations, followers, following,
            // collections; the rest of onCreate still runs.
            if(extras.getBoolean("go_to_creations", false))
                openCreations();
            else if(extras.getBoolean("go_to_followers", false))
                openFollowers();
            else if(extras.getBoolean("go_to_following", false))
                openFollowed();
            else if(extras.getBoolean("go_to_collections", false))
                openCollections();
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    dismissProgressDialog();
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error)
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    else {
                        // The header is rebound only when a non-null profile arrives, so a reply
                        // without one leaves the held profile unchanged.
                        profile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                        if (profile != null) {
                            bindProfileHeader();
                        }
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is dismissed here because the GET_PROFILE reply that would dismiss
        // it can no longer arrive.
        dismissProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A returning user may have edited the profile elsewhere, so the ProfileController copy is
        // compared with the one shown.
        ProfileController controller = ProfileController.getInstance(this);
        Profile lastProfile = controller.getProfile();
        if(lastProfile != null && profile != null) {
            // The stored copy replaces the shown one when its non-null thumbnail differs or its
            // name differs; a null stored thumbnail alone never triggers it. Example: shown name
            // "A", stored name "B" gives a rebind.
            if ((lastProfile.thumbnail != null && !lastProfile.thumbnail.equals(profile.thumbnail)) ||
                    !lastProfile.name.equals(profile.name)) {
                profile = lastProfile;
                bindProfileHeader();
            }
        }

        // Only profile replies are listened for here.
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }
}
