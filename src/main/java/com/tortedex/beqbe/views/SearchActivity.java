/*
 * Shows a three-column grid of cubes matching a search term. A search starts from the Intent's
 * STRING_TO_SEARCH extra or from the search button, which asks MyIntentService for page 1. Each
 * later page is requested when the grid is scrolled to its last item. Results come back as local
 * SEARCH broadcasts, received only between onResume and onPause, and they replace or extend the
 * searchResults list behind the adapter. The scroll listener and the receiver share page,
 * isLoadingPage and hasMorePages to skip requests while a page loads and after an empty page. The
 * toolbar and bottom navigation lead to the main cubes, the user's own profile or a category
 * screen.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.adapters.CubeListAdapter;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.FileUtils;

public class SearchActivity extends ProgressDialogActivity implements View.OnClickListener, NoticeDialog.NoticeDialogListener, GridDetailView.IndexSelectionListener, ControllerHost {

    private BroadcastReceiver searchReceiver;
    /**
     * The same list object is handed to the adapter, so it is changed in place and never replaced.
     */
    private Cubes searchResults = new Cubes();
    private EditText searchEdit;
    private CubeMenuController menuController;
    /**
     * Term of the current search; later pages reuse it, and it is saved and restored across
     * recreation.
     */
    private String searchTerm;
    /**
     * Number of the last page requested; 1 for a new search.
     */
    private int page;
    /**
     * True from a scroll-driven or initial page request until its broadcast arrives; the scroll
     * listener also clears it whenever the last item is not reached.
     */
    private boolean isLoadingPage;
    /**
     * Set to false once a page returns empty or null; a new search resets it.
     */
    private boolean hasMorePages = true;
    private ToolbarView actionBar;
    private MainNavigationListener bottomNavigation;
    private Tracker tracker;

    /**
     * Counts as logged in only when the stored user id is non-zero and the auth token is
     * non-empty; either one alone is not enough.
     */
    private boolean isUserLoggedIn(){
        SharedPreferences settings = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        int userId = settings.getInt("com.tortedex.beqbe.USER_ID", 0);
        String authToken = settings.getString("auth_token", null);
        return userId != 0 && !TextUtils.isEmpty(authToken);
    }

    /**
     * Leaves the toolbar's right icon as it is when no own profile is cached.
     */
    private void loadUserAvatar(){
        Profile myProfile = ProfileController.getInstance(this).getProfile();
        if (myProfile != null){
            actionBar.setRightIcon(myProfile.thumbnail);
        }
    }

    public ActivityHolder getActivityHolder(){
        return ActivityHolder.getInstance();
    }

    @Override
    public void onBackPressed(){
        // Back first collapses an open categories panel, and only leaves the screen when the panel
        // is closed.
        if (bottomNavigation.isCategoriesExpanded()) {
            bottomNavigation.hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeSearch:
                finish();
                break;
            case R.id.cubeSearchBtn:
                // An empty field shows a hint toast and sends nothing.
                if (searchEdit.getText().length() == 0) {
                    Toast.makeText(this, R.string.texto_busqueda, Toast.LENGTH_SHORT).show();
                } else {
                    // pull the new page
                    page = 1;
                    // Resetting page and hasMorePages makes the receiver treat the answer as a
                    // fresh first page, replacing the old results instead of appending.
                    hasMorePages = true;
                    showProgressDialog("");
                    // Each search started from the button sends one analytics event with category
                    // Action and action Busqueda.
                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                    eventBuilder.setCategory("Action");
                    eventBuilder.setAction("Busqueda");
                    tracker.send(eventBuilder.build());
                    searchTerm = searchEdit.getText().toString().trim();

                    MyIntentService.searchCubes(this, searchTerm, page);

                    // Hide the soft keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHolder().setActivity(this);
        setContentView(R.layout.activity_search);
        // Obtain the shared Tracker instance.
        AnalyticsApplication app = (AnalyticsApplication) getApplication();
        tracker = app.getDefaultTracker();

        // The menu is attached to the parent of searchParent rather than to searchParent itself.
        ViewGroup rootView = (ViewGroup) findViewById(R.id.searchParent).getParent();
        menuController = new CubeMenuController(this, rootView, CubeMenuController.Type.SEARCH);

        // recover instance
        if (savedInstanceState != null && savedInstanceState.containsKey("term_to_search"))
            searchTerm = savedInstanceState.getString("term_to_search");

        // A term from the Intent, when present, overrides the restored one.
        final Bundle extras = getIntent().getExtras();
        // if there's a search text, set everything up for performing a
        // search request. Otherwise, do nothing and just sit waiting
        // for the user to enter the search term
        if (extras != null && !TextUtils.isEmpty(extras.getString("com.tortedex.beqbe.STRING_TO_SEARCH", null))) {
            page = 1;
            // Set here so the scroll listener does not ask for page 2 before page 1 arrives.
            isLoadingPage = true;
            showProgressDialog("");
            searchTerm = extras.getString("com.tortedex.beqbe.STRING_TO_SEARCH");

            // start the search
            MyIntentService.searchCubes(this, searchTerm, page);
        }

        // Cell size in pixels is a third of the screen width minus 7.5 dp. For example, a 1080 px
        // wide screen gives 360 px minus that margin.
        int gridSize = menuController.screenWidth / 3 - FileUtils.dpToPx(7.5);

        // Set the grid view as a custom grid view
        final TextView noResultsText = findViewById(R.id.noResultsTxt);
        RecyclerView gridView = findViewById(R.id.customGrid);
        // The current user id goes to the adapter; it is 0 when none is stored.
        int currentUserId = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE)
                .getInt("com.tortedex.beqbe.USER_ID", 0);
        final CubeListAdapter gridAdapter = new CubeListAdapter(searchResults, gridSize, currentUserId);


        // Set the RecyclerView layout manager to a grid layout of 3 columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);
        gridView.setLayoutManager(layoutManager);
        // Set default item animator.
        gridView.setItemAnimator(new DefaultItemAnimator());

        // Setup the Adapter for the RecyclerView.
        gridView.setAdapter(gridAdapter);

        searchEdit = findViewById(R.id.cubeSearchEdit);
        View goBtn = findViewById(R.id.cubeSearchBtn);
        goBtn.setOnClickListener(this);
        findViewById(R.id.closeSearch).setOnClickListener(this);

        // Load more elements when the RecyclerView is scrolled.
        gridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // If the dy is negative, the RecyclerView is getting closer to the top of
                // the list i.e. the user is scrolling upward. We need to load more items
                // only if the user is scrolling downward.
                if (dy < 0) {
                    return;
                }

                GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();

                // Example: with 30 items, position 29 visible, no page loading and more pages
                // expected, the next page is requested, so page 1 becomes 2 and the spinner shows.
                final int totalItemCount = lm.getItemCount();

                // Request the next page once the last item is reached and no page is loading.
                if (lm.findLastVisibleItemPosition() + 1 == totalItemCount && !isLoadingPage) {
                    // if there's more data to load, issue a new request
                    if (hasMorePages) {
                        // pull the new page
                        showProgressDialog("");
                        isLoadingPage = true;
                        page++;
                        MyIntentService.searchCubes(SearchActivity.this, searchTerm, page);
                    }
                } else {
                    // Clears the flag whenever the scroll does not end on the last item, even if a
                    // request is still pending, so a later scroll to the end can ask again.
                    isLoadingPage = false;
                }
            }
        });

        /**
         * A broadcast receiver for the search action.
         */
        searchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.tortedex.beqbe.services.action.SEARCH".equals(action)) {
                    // Every SEARCH broadcast ends the spinner and the loading state, whether it
                    // carries an error or results.
                    dismissProgressDialog();
                    isLoadingPage = false;
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_busqueda, Toast.LENGTH_SHORT).show();
                    } else {
                        Cubes cubes = (Cubes) intent.getSerializableExtra("com.tortedex.beqbe.CUBES");
                        if (cubes == null || cubes.isEmpty()) {
                            // An empty or missing page marks the end, so the scroll listener stops
                            // asking until a new search resets the flag.
                            hasMorePages = false;
                        }
                        // Page 1 replaces the list. No results hide the grid and show the
                        // no-results text; results show the grid and refresh it only when they
                        // differ from what is already shown.
                        if (page == 1) {
                            if (cubes == null || cubes.isEmpty()) {
                                searchResults.clear();
                                gridView.setVisibility(View.GONE);
                                noResultsText.setVisibility(View.VISIBLE);
                            } else {
                                gridView.setVisibility(View.VISIBLE);
                                noResultsText.setVisibility(View.GONE);
                                if (!cubes.equals(searchResults)) {
                                    searchResults.clear();
                                    searchResults.addAll(cubes);
                                    gridAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (cubes != null) {
                            // Later pages append to the list; an empty non-null page also triggers
                            // a refresh, though the list is unchanged.
                            searchResults.addAll(cubes);
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        actionBar = new ToolbarView(this, findViewById(R.id.action_bar));
        // add the bottom navigation controller
        bottomNavigation = new MainNavigationListener(this, findViewById(R.id.bottom_navigation_bar),
                findViewById(R.id.main_categories));
        bottomNavigation.setCategoryClickListener(this);

        // The left icon returns to MainCubesActivity, clearing the activities above it, and
        // finishes this one. The right icon opens the own profile when logged in; otherwise it
        // asks for login through a NoticeDialog, whose confirmation lands in onConfirmed.
        actionBar.setIconListener(id -> {
            if (id == R.id.left_icon) {
                Intent cubeIntent = new Intent(this, MainCubesActivity.class);
                cubeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(cubeIntent);
                finish();
            } else if (id == R.id.right_icon) {
                if (isUserLoggedIn()) {
                    Intent profileIntent = new Intent(this, ProfileActivityMain.class);
                    // Same IS_MINE key that ProfileBaseActivity reads to choose the own profile.
                    profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    startActivity(profileIntent);
                } else {
                    NoticeDialog notice = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
                    notice.show(getSupportFragmentManager(), "log in");
                }
            }
        });
        actionBar.setLeftIcon(R.drawable.ic_logo_beqbe);
        actionBar.setTitleRes(R.string.searcher);
        loadUserAvatar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
        if (menuController != null) {
            menuController.saveCubePosition();
            menuController.setJoystickOpen(false);
        }
        // Unregister the search receiver from local broadcasts
        LocalBroadcastManager.getInstance(this).unregisterReceiver(searchReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        menuController.restoreCubePosition();
        // Pick up the intent-filter
        IntentFilter searchFilter = new IntentFilter("com.tortedex.beqbe.services.action.SEARCH");
        // Register the search receiver for local broadcasts
        LocalBroadcastManager.getInstance(this).registerReceiver(searchReceiver, searchFilter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; onCreate then restores null through the containsKey check.
        outState.putString("term_to_search", searchTerm);
    }

    @Override
    public void onConfirmed() {
        // Reply to the login notice's confirm button; opens HomeActivity without finishing the
        // search.
        Intent loginIntent = new Intent(SearchActivity.this, HomeActivity.class);
        startActivity(loginIntent);
    }

    @Override
    public CubeMenuController getMenuController() {
        return menuController;
    }

    @Override
    public void onIconClick(int categoryId) {
        // Collapses the categories panel before leaving, then opens CategoriesActivity with the
        // Category the store returns for the tapped id.
        bottomNavigation.hideCategories();
        Category category = CategoryStore.getInstance(this).getCategory(categoryId);
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
        startActivity(intent);
    }
}
