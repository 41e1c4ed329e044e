/*
 * Shows a three-column grid of the profiles that a profile follows, and pages through that list
 * with requests to MyIntentService whose results come back as local broadcasts. When isMine is
 * set, onCreate seeds the list from FollowedStore. It then asks for a page at once if a profile is
 * already held, and wires pull-to-refresh and scroll paging. A refresh asks for page 0 and puts
 * new items at the head of the list. Scrolling to the end asks for page+1 and appends. The
 * receiver, registered in onResume and removed in onPause, merges results without duplicates and
 * recomputes hasMore from profile.followed_profiles_count. The flags page, atBottom, loadingMore
 * and profileLoaded are shared by the listeners and the receiver to keep requests from repeating.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.tortedex.beqbe.adapters.FollowedAdapter;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.FollowedStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.dialog.RegisterContract;
import com.tortedex.beqbe.model.Followed;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

public class ProfileActivityFollowed extends ProfileBaseActivity implements RegisterContract, CubeMenuController.ButtonListener {

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;

    /**
     * Built in onCreate, registered in onResume and unregistered in onPause, so onCreate must have
     * run before either lifecycle call.
     */
    private BroadcastReceiver receiver;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * The adapter holds this same list object, so it is only changed in place (clear, addAll, add)
     * and each change is followed by a notify call.
     */
    private Followeds followeds = new Followeds();
    private FollowedAdapter adapter;
    /**
     * Last page number asked for; 0 means a pull-to-refresh is in flight, and the receiver sets it
     * back to 1 once that reply is merged.
     */
    private int page = 1;

    /**
     * Latch for the end of the list, so a single arrival at the bottom sends at most one request;
     * it is cleared when a scroll leaves the end.
     */
    private boolean atBottom = true;
    /**
     * True while the list holds fewer items than the profile's followed count; it gates scroll
     * paging.
     */
    private boolean hasMore = false;
    /**
     * Set when onCreate already asked for a page with the profile it was given, so the GET_PROFILE
     * reply does not ask again; the first GET_FOLLOWED reply clears it, which also lets onResume
     * reload from the store.
     */
    private boolean profileLoaded = false;
    /**
     * Guards against a second next-page request while one is pending; every broadcast received
     * clears it.
     */
    private boolean loadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindProfileHeader();

        createCubeMenu((ViewGroup) findViewById(R.id.app_bar).getParent());
        menuController.setButtonListener(this);

        final TextView subtitleView = findViewById(R.id.textViewSubtitle);

        // The cached list is only used for the user's own profile.
        Followeds storedFolloweds = null;
        if (isMine)
            storedFolloweds = FollowedStore.getInstance(this).getFollowed();
        // Integer division: 45 stored items give page 45 / 20 = 2.
        if (storedFolloweds != null) {
            this.followeds.clear();
            this.followeds.addAll(storedFolloweds);
            // 20 items per page
            page = this.followeds.size() / 20;
        }

        // profile comes from the base activity; without it, the first page is asked for only after
        // the GET_PROFILE broadcast supplies one.
        if(profile != null) {
            profileLoaded = true;
            subtitleView.setText(String.format(getString(R.string.numero_siguiendo), profile.followed_profiles_count));

            MyIntentService.startGetFollowed(this, profile.id, page);
        }


        // The shared layout carries share and edit buttons that this screen hides.
        View shareProfileBtn = findViewById(R.id.shareProfileBtn);
        shareProfileBtn.setVisibility(View.GONE);

        final View editProfileBtn = findViewById(R.id.editProfileBtn);
        editProfileBtn.setVisibility(View.GONE);

        // Cell width is a third of the screen minus 7.5 dp; on a 1080 px screen where dpToPx(7.5)
        // gives 22, each cell is 360 - 22 = 338 px.
        int width = menuController.screenWidth / 3 - FileUtils.dpToPx(7.5);
        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        adapter = new FollowedAdapter(this.followeds, width);
        recyclerView.setLayoutManager(new GridLayoutManager(getApplicationContext(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.swiperefresh);
        // With nothing to show, the spinner runs until the first reply, and atBottom stays set so
        // the scroll listener cannot page before data arrives.
        if (this.followeds.isEmpty()) {
            atBottom = true;
            swipeRefresh.setRefreshing(true);
        }
        else if(profile != null) {
            // With cached items, paging is allowed only if the cache is shorter than the count on
            // the profile.
            hasMore = this.followeds.size() < profile.followed_profiles_count;
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a profile there is no list to ask for yet, so the pull is ignored.
                if (profile == null) {
                    swipeRefresh.setRefreshing(false);
                    return;
                }
                // atBottom is set so that the scroll listener does not also fire while the refresh
                // reply is pending.
                atBottom = true;
                page = 0;
                MyIntentService.startGetFollowed(ProfileActivityFollowed.this, profile.id, page);
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Upward scrolls never load more.
                if (dy < 0)
                    return;
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int firstVisiblePos = layoutManager.findFirstVisibleItemPosition();
                // Example: first visible item 12, 9 children laid out and 21 items in total give
                // 12 + 9 >= 21, so the end is reached.
                int totalItemCount = layoutManager.getItemCount();
                // Request the next page once the end of the list is reached
                if ((firstVisiblePos + layoutManager.getChildCount() >= totalItemCount) && !atBottom) {
                    // The latch is set before the check so that further scroll events at the end
                    // send nothing until the user scrolls away and the else branch clears it.
                    atBottom = true;
                    if (hasMore && !loadingMore) {
                        loadingMore = true;
                        swipeRefresh.setRefreshing(true);
                        // The page is advanced before the request, and the receiver appends the
                        // reply at the current end.
                        page++;
                        MyIntentService.startGetFollowed(ProfileActivityFollowed.this, profile.id, page);
                    }
                } else
                    atBottom = false;
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any reply, follow results included, stops the spinner and releases the paging
                // guard.
                swipeRefresh.setRefreshing(false);
                loadingMore = false;
                if ("com.tortedex.beqbe.services.action.GET_PROFILE".equals(intent.getAction())) {
                    dismissProgressDialog();
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error)
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    else {
                        profile = (Profile) intent.getSerializableExtra("com.tortedex.beqbe.PROFILE");
                        if (profile != null) {
                            subtitleView.setText(String.format(getString(R.string.numero_siguiendo), profile.followed_profiles_count));
                            // Skipped when onCreate already asked for the first page with the
                            // profile it was given.
                            if(!profileLoaded)
                                MyIntentService.startGetFollowed(ProfileActivityFollowed.this, profile.id, page);

                            // The header is rebound so it shows the profile just received.
                            bindProfileHeader();
                        }
                    }
                }
                else if("com.tortedex.beqbe.services.action.GET_FOLLOWED".equals(intent.getAction())) {
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error)
                        Toast.makeText(context, R.string.error_obtener_siguiendo, Toast.LENGTH_SHORT).show();
                    else {
                        Followeds followedsReceived = (Followeds) intent.getSerializableExtra("com.tortedex.beqbe.FOLLOWEDS");
                        if (followedsReceived != null && followedsReceived.size() > 0) {
                            boolean added = false;
                            // pos is where the new items start: 0 for a refresh reply (page 0),
                            // else the current end. Example: 40 held, 20 received with 3 already
                            // present gives 17 appended and notifyItemRangeInserted(40, 17).
                            int pos = page == 0 ? 0 : followeds.size(), count = 0;
                            // An empty list takes the whole reply without the duplicate check, and
                            // the whole adapter is redrawn.
                            if (followeds.isEmpty()) {
                                followeds.addAll(followedsReceived);
                                adapter.notifyDataSetChanged();
                            }
                            else {
                                for (Followed followed : followedsReceived)  {
                                    // Duplicate detection relies on Followed's equals; items
                                    // already shown are skipped and not moved.
                                    if (followeds.contains(followed))
                                        continue;

                                    added = true;
                                    // On refresh each new item is inserted at index count, so the
                                    // new items keep their received order at the head of the list.
                                    if (page == 0)
                                        followeds.add(count, followed);
                                    else
                                        followeds.add(followed);

                                    count++;
                                }
                                if (added) {
                                    if (count > 1)
                                        adapter.notifyItemRangeInserted(pos, count);
                                    else if (count == 1)
                                        adapter.notifyItemInserted(pos);
                                }
                            }

                            // After a refresh reply, paging starts again from page 1.
                            if (page == 0)
                                page = 1;
                        }
                    }

                    // Runs on error too, so a failed first request still lets onResume refill from
                    // the store.
                    profileLoaded = false;
                    // Recomputed after every reply, including an empty one or an error.
                    hasMore = followeds.size() < profile.followed_profiles_count;
                }
                else if("com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction()) || "com.tortedex.beqbe.services.action.UNFOLLOW_USER".equals(intent.getAction())) {
                    // Follow and unfollow replies are handled by onFollowResult in the base
                    // activity.
                    onFollowResult(intent);
                }
            }
        };

        // The share callbacks are registered on this callback manager.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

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
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls return the newest intent, not the one that started the activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog and spinner are cleared because replies cannot arrive while the
        // receiver is unregistered.
        dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // For the user's own profile, the list is refilled from FollowedStore unless the request
        // from onCreate is still pending.
        if(isMine && adapter != null && !profileLoaded) {
            Followeds savedFolloweds = FollowedStore.getInstance(this).getFollowed();
            if(savedFolloweds != null && !savedFolloweds.isEmpty()) {
                followeds.clear();
                followeds.addAll(savedFolloweds);
                adapter.notifyDataSetChanged();
            }
        }

        // Registered in onResume and removed in onPause, so broadcasts sent while paused are lost.
        // A next page still awaited may have been answered meanwhile, so it is asked for again.
        if (loadingMore) {
            swipeRefresh.setRefreshing(true);
            MyIntentService.startGetFollowed(this, profile.id, page);
        }
        // The filter must list every action the receiver handles; an action missing here never
        // reaches it.
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_FOLLOWED");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_PROFILE");
        intentFilter.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
        intentFilter.addAction("com.tortedex.beqbe.services.action.UNFOLLOW_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onButtonClicked(int buttonId) {
        switch (buttonId) {
            case R.id.btn_left: {
                // The user counts as logged in only with a nonzero USER_ID and a non-empty
                // auth_token in MyApp_Settings.
                if (getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0) != 0 &&
                    !TextUtils.isEmpty(getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getString("auth_token", null))) {
                    // Until the profile has arrived there is nothing to follow, so the tap is
                    // ignored.
                    if (profile == null)
                        break;
                    // The dialog stays up until it is dismissed, which onPause also does.
                    showProgressDialog("");
                    // Toggles by the current follow state.
                    if (!profile.followed_by_profile)
                        MyIntentService.startFollowUser(this, profile.id);
                    else
                        MyIntentService.startUnfollowUser(this, profile.id);
                }
                else {
                    // When the user is not logged in, a notice dialog tagged "log in" is shown and
                    // no request is sent.
                    NoticeDialog noticeDialog = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
                    noticeDialog.show(getSupportFragmentManager(), "log in");
                }
                break;
            }
        }
    }
}
