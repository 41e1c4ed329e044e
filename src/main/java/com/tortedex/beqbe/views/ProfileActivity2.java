/*
 * Lists a profile's boxes in a two-column grid and opens the creations screen for a tapped box.
 * For the user's own profile the grid is first filled from BoxStore. MyIntentService is then asked
 * for the boxes of the inherited userId, on start and on each pull-to-refresh. One receiver,
 * registered in onResume and removed in onPause, replaces the box list when GET_BOXES brings a
 * different one. It also rebinds the header on GET_PROFILE and hands follow and unfollow results
 * to onFollowResult. The left menu button checks the stored login, then follows or unfollows the
 * shown profile.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.tortedex.beqbe.adapters.BoxesAdapter;
import com.tortedex.beqbe.controllers.BoxStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.dialog.RegisterContract;
import com.tortedex.beqbe.itemtouch.ItemTapListener;
import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;

public class ProfileActivity2 extends ProfileBaseActivity implements RegisterContract, CubeMenuController.ButtonListener {

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;


    private BroadcastReceiver receiver;

    /**
     * The adapter and the tap handler both read this list, so it is only changed in place with
     * clear and addAll.
     */
    private BoxesNew boxes = new BoxesNew();

    private SwipeRefreshLayout refreshLayout;


    @Override
    public void onButtonClicked(int id){
        // Only the left cube-menu button is handled.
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
                showProgressDialog("");
                // The dialog stays until the receiver gets the follow or unfollow result, or until
                // onPause.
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



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The header is bound now only when the profile is already known; otherwise a later
        // GET_PROFILE broadcast binds it.
        if(profile != null)
            bindProfileHeader();

        createCubeMenu((ViewGroup)findViewById(R.id.app_bar).getParent());

        TextView textViewSubtitle = findViewById(R.id.textViewSubtitle);

        menuController.setButtonListener(this);


        textViewSubtitle.setText(R.string.colecciones);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);

        // Stored boxes are used only for the user's own profile, so that grid appears before the
        // network result; another user's grid starts empty.
        if (isMine) {
            BoxesNew boxesStored = BoxStore.getInstance(this).getBoxes();
            if (boxesStored != null){
                boxes.clear();
                boxes.addAll(boxesStored);
            }
        }

        findViewById(R.id.shareProfileBtn).setVisibility(View.GONE);
        findViewById(R.id.editProfileBtn).setVisibility(View.GONE);


        final BoxesAdapter adapter = new BoxesAdapter(boxes);

        // This grid has two columns, while the creations grids have three.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new ItemTapListener(this, new ItemTapListener.ItemClickListener() {
                    @Override
                    public void onItemClick( int position) {
                        // position indexes the same list the adapter draws, so a tap maps to the
                        // box shown in that cell.
                        BoxNew box = boxes.get(position);
                        Intent intent = new Intent(ProfileActivity2.this, ProfileActivityCreations.class);
                        // The tapped box's id and name are passed as BOX_ID and box_name; a
                        // non-zero id makes ProfileActivityCreations show only that box.
                        intent.putExtra("com.tortedex.beqbe.IS_MINE", isMine);
                        intent.putExtra("com.tortedex.beqbe.PROFILE", profile);
                        intent.putExtra("com.tortedex.beqbe.BOX_ID", box.id);
                        intent.putExtra("box_name", box.name);

                        startActivity(intent);
                    }
                })
        );


        refreshLayout = findViewById(R.id.swiperefresh);
        // The spinner runs from the start because a boxes request is sent right below; the
        // receiver stops it.
        refreshLayout.setRefreshing(true);

        MyIntentService.startGetBoxes(this, userId);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        MyIntentService.startGetBoxes(ProfileActivity2.this, userId);
                    }
                }
        );

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast stops the spinner, including profile and follow results.
                refreshLayout.setRefreshing(false);
                if("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())){
                    // Here only the profile result dismisses the progress dialog; follow results
                    // go to onFollowResult.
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
                else if("com.tortedex.beqbe.services.action.GET_BOXES".equals(intent.getAction())) {
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        // This local variable shadows the field, which is why the field is reached
                        // through ProfileActivity2.this.
                        BoxesNew boxes = (BoxesNew) intent.getSerializableExtra("boxes");
                        // An equal list skips the clear and the redraw. For example, a
                        // pull-to-refresh with no box changes leaves the grid untouched.
                        if (!ProfileActivity2.this.boxes.equals(boxes)) {
                            ProfileActivity2.this.boxes.clear();
                            ProfileActivity2.this.boxes.addAll(boxes);
                            adapter.notifyDataSetChanged();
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

        // The filter must name every action the receiver handles, or those results never arrive.
        IntentFilter successFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_BOXES");
        successFilter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        successFilter.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
        successFilter.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, successFilter);

    }

}
