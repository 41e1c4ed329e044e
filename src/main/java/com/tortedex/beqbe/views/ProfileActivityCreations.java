/*
 * Shows a grid of a profile's creations: all of a user's creations when BOX_ID is 0 or absent, or
 * only those of one box. For the user's own profile the grid is first filled from a local cache.
 * That cache is CreationStore for all creations or a per-box JSON file for one box. A request to
 * MyIntentService then refreshes the grid. One receiver, registered in onResume and removed in
 * onPause, filters creations results by box, rebinds the header on GET_PROFILE and passes follow
 * and unfollow results to onFollowResult. The creations field is the one list the adapter draws,
 * so every update clears and refills it in place.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.tortedex.beqbe.adapters.CreationsAdapter;
import com.tortedex.beqbe.controllers.CreationStore;
import com.tortedex.beqbe.controllers.CreationsFileStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.dialog.RegisterContract;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;

public class ProfileActivityCreations extends ProfileBaseActivity implements RegisterContract, CubeMenuController.ButtonListener {
    /**
     * 0 means no box was given, and the screen shows every creation of userId.
     */
    private int boxId;
    /**
     * Set in onCreate when boxId is non-zero; the receiver then drops creations results that
     * belong to other boxes.
     */
    private boolean isSingleBox = false;

    private BroadcastReceiver receiver;

    private Creations creations = new Creations();

    private SwipeRefreshLayout refreshLayout;

    private CreationsAdapter adapter;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        bindProfileHeader();
        createCubeMenu((ViewGroup)findViewById(R.id.app_bar).getParent());

        menuController.setButtonListener(this);

        TextView textViewSubtitle = findViewById(R.id.textViewSubtitle);

        Bundle extras = getIntent().getExtras();
        // Used only in the single-box subtitle; it stays empty when there are no extras.
        String boxName = "";
        if (extras != null) {
            boxId = extras.getInt("com.tortedex.beqbe.BOX_ID", 0);
            boxName = extras.getString("box_name", "");
        }
        else
            boxId = 0;

        // This local variable shadows the field and holds only the cached data, if there is any.
        Creations creations = null;

        if (isMine) {
            if (boxId == 0)
                creations = CreationStore.getInstance(this).getCreations();
            else {
                    // The cache file is named after the box id and kept in the app's files
                    // directory; for example, box 17 reads 17.json.
                    File respFile = new File(getFilesDir(), boxId + ".json");
                    creations = CreationsFileStore.getInstance().loadCreations(respFile);
            }
        }

        // With no cache, or for another user's profile, the grid starts empty and the spinner
        // below turns on.
        if (creations != null){
            this.creations.clear();
            this.creations.addAll(creations);
        }


        if(boxId != 0) {
            isSingleBox = true;
            MyIntentService.startGetCreationsForBox(this, boxId, isMine);
            textViewSubtitle.setText(String.format(getString(R.string.colecciones_unica), boxName));
        }
        else {
            MyIntentService.startGetCreations(this, userId);
            // INVISIBLE hides the subtitle but keeps its space in the layout.
            if(!isMine)
                textViewSubtitle.setVisibility(View.INVISIBLE);
        }


        findViewById(R.id.shareProfileBtn).setVisibility(View.GONE);
        findViewById(R.id.editProfileBtn).setVisibility(View.GONE);


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each of the three columns gets a third of the screen width minus the pixel value of 7.5
        // dp. On a 1080-pixel-wide screen that is 360 minus that value.
        final int cubeSize = (size.x / 3) - FileUtils.dpToPx(7.5);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        // The adapter draws the field list and also receives the inherited userId.
        adapter = new CreationsAdapter(this.creations, cubeSize, userId);

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.swiperefresh);

        // When cached items exist, the grid shows them without a spinner while the new request
        // runs.
        if(this.creations.isEmpty())
            refreshLayout.setRefreshing(true);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // This uses the same box-or-all choice as onCreate, so a refresh always
                        // asks for what is on screen.
                        if(boxId != 0)
                            MyIntentService.startGetCreationsForBox(ProfileActivityCreations.this, boxId, isMine);
                        else
                            MyIntentService.startGetCreations(ProfileActivityCreations.this, userId);
                    }
                }
        );

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast stops the spinner, including results that the box filter below
                // then drops.
                refreshLayout.setRefreshing(false);
                if("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())){
                    dismissProgressDialog();
                    if(intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    }
                    else{
                        profile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");

                        if (profile != null) {
                            bindProfileHeader();
                        }
                    }
                }
                else if("com.tortedex.beqbe.services.action.GET_CREATIONS".equals(intent.getAction())) {
                    // Ignore results that belong to another box
                    if (!isSingleBox || intent.getIntExtra("com.tortedex.beqbe.BOX_ID", 0) == boxId) {
                        // A result without BOX_ID reads as 0, which never matches a box's non-zero
                        // id. For example, with boxId 17 a result for box 5, or one with no id, is
                        // dropped, while the all-creations view takes every result.
                        if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                            Toast.makeText(context, R.string.error_obtener_creaciones, Toast.LENGTH_SHORT).show();
                        } else {
                            Creations creations = (Creations) intent.getSerializableExtra("com.tortedex.beqbe.CREATIONS");
                            // An equal list skips the clear and the redraw, so a refresh with no
                            // changes leaves the grid as it is.
                            if (!creations.equals(ProfileActivityCreations.this.creations)) {
                                ProfileActivityCreations.this.creations.clear();
                                ProfileActivityCreations.this.creations.addAll(creations);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                else if("com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction()) || "com.tortedex.beqbe.services.action.UNFOLLOW_USER".equals(intent.getAction())) {
                    onFollowResult(intent);
                }
            }
        };

        //Facebook SDK initialization
        callbackManager = CallbackManager.Factory.create();

        shareDialog = new ShareDialog(this);
        // All three callbacks are empty, so a share's outcome causes no visible change here.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>(){
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replacing the intent makes later getIntent calls return the new one; boxId and the other
        // values read from extras in onCreate keep their old values.
        this.setIntent(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();

        // The receiver is unregistered next and could no longer stop the spinner, so it is stopped
        // here.
        refreshLayout.setRefreshing(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }


    @Override
    public void onResume() {
        super.onResume();


        // For the user's own all-creations view, the CreationStore copy is reloaded each time the
        // screen returns. Changes made on other screens then show before the network result.
        if(isMine && adapter != null && boxId == 0) {
            Creations cubes = CreationStore.getInstance(this).getCreations();
            if (cubes != null) {
                creations.clear();
                creations.addAll(cubes);
                adapter.notifyDataSetChanged();
            }
        }

        // The filter must name every action the receiver handles, or those results never arrive.
        IntentFilter successFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CREATIONS");
        successFilter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        successFilter.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
        successFilter.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, successFilter);
    }



    @Override
    public void onButtonClicked(int id){
        if(id == R.id.btn_left) {

            SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
            int userId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
            String userToken = prefs.getString("auth_token", null);
            boolean userRegistered = true;
            // Login needs a non-zero stored user id and a non-empty auth token; without both, the
            // login notice is shown and no request is sent.
            if(userId == 0 || TextUtils.isEmpty(userToken)) {
                userRegistered = false;
            }

            if(userRegistered) {
                // Until the profile has arrived there is nothing to follow, so the tap is ignored.
                if(profile == null)
                    return;
                // The dialog stays until the receiver gets the follow or unfollow result, or until
                // onPause.
                showProgressDialog("");
                // The flag decides the request; the receiver passes the follow or unfollow result
                // to onFollowResult.
                if(!profile.followed_by_profile)
                    MyIntentService.startFollowUser(this, profile.id);
                else
                    MyIntentService.startUnfollowUser(this, profile.id);
            }
            else{
                NoticeDialog dialog = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
                dialog.show(getSupportFragmentManager(), "log in");
            }

        }
    }


}
