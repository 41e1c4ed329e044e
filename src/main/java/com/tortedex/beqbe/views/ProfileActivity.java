/*
 * Shows the cubes of one box, passed in as the BOX extra, in a three-column grid under the profile
 * header. onCreate builds the adapter over the cubes list, then asks MyIntentService for that
 * box's creations. The receiver is registered in onResume and removed in onPause. On GET_CREATIONS
 * it refills the same list in place, and on GET_PROFILE it rebinds the header. Pull-to-refresh
 * repeats the same request, and the receiver stops the spinner when the creations result comes
 * back.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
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

import com.tortedex.beqbe.adapters.CreationsAdapter;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Box;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

public class ProfileActivity extends ProfileBaseActivity {
    private BroadcastReceiver receiver;

    /**
     * The adapter holds this list object, so the receiver clears and refills it rather than
     * assigning a new one.
     */
    private Creations cubes = new Creations();
    private Box box;

    private SwipeRefreshLayout refreshLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindProfileHeader();

        createCubeMenu((ViewGroup)findViewById(R.id.app_bar).getParent());

        Bundle extras = getIntent().getExtras();
        // The box is read from the serializable BOX extra; its name fills the subtitle and its id
        // goes into every creations request.
        if (extras != null)
            if(extras.getSerializable("com.tortedex.beqbe.BOX") != null)
                box = (Box)extras.getSerializable("com.tortedex.beqbe.BOX");

        TextView textViewSubtitle = findViewById(R.id.textViewSubtitle);

        SharedPreferences prefs = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
        // The adapter gets the saved profile_id setting, or 0 when none was saved.
        final int profile_id = prefs.getInt("profile_id", 0);

        if (isMine){
            if (cubes == null)
                cubes = new Creations();
        }

        textViewSubtitle.setText(String.format(getString(R.string.colecciones_unica), box.name));


        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Each of the three columns gets a third of the screen width minus the pixel value of 7.5
        // dp. On a 1080-pixel-wide screen that is 360 minus that value.
        final int cubeSize = (size.x / 3) - FileUtils.dpToPx(7.5);

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final CreationsAdapter adapter = new CreationsAdapter(cubes, cubeSize, profile_id);

        findViewById(R.id.shareProfileBtn).setVisibility(View.GONE);
        findViewById(R.id.editProfileBtn).setVisibility(View.GONE);


        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.swiperefresh);

        // For the user's own profile a spinner runs until the first result arrives; for another
        // user's profile the subtitle is hidden instead.
        if(isMine)
            refreshLayout.setRefreshing(true);
        else
            textViewSubtitle.setVisibility(View.GONE);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull repeats the request sent at the end of onCreate; the receiver
                        // clears the spinner when GET_CREATIONS arrives.
                        MyIntentService.startGetCreationsForBox(ProfileActivity.this, box.id, isMine);
                    }
                }
        );

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every broadcast dismisses any progress dialog before its action is checked.
                dismissProgressDialog();

                if("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())){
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
                    // The spinner stops on both success and error; an error shows nothing else.
                    refreshLayout.setRefreshing(false);
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Creations creations = (Creations) intent.getSerializableExtra("com.tortedex.beqbe.CREATIONS");
                        if (creations != null) {
                            // Clear and addAll keep the adapter's list reference; a null list
                            // leaves the grid as it was.
                            cubes.clear();
                            cubes.addAll(creations);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        // The first load is sent after the receiver object exists. Its result is handled only
        // while the receiver is registered, between onResume and onPause.
        MyIntentService.startGetCreationsForBox(this, box.id, isMine);
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();

        // The spinner is stopped here because the receiver is unregistered next and could no
        // longer clear it.
        refreshLayout.setRefreshing(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The box's cubes come back as GET_CREATIONS, which must be in this filter or the grid
        // never fills and the spinner never stops.
        IntentFilter successFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CREATIONS");
        successFilter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, successFilter);
    }

}
