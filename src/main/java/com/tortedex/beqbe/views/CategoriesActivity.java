/*
 * Shows the cube grids of one category in a three-column list and fetches each page through a
 * background service that answers with a local broadcast. loadCategory records the category, marks
 * a load as pending, shows a progress dialog and starts the service. The receiver clears the
 * dialog and the pending flag, then binds the header and the list from the first row of the
 * returned grid. The page counter is shared: the load from the launch intent and each category
 * icon click take its value and advance it, and onRestart asks again for the page before it.
 * Toolbar icons lead home, to the profile, or to a login notice whose confirm button opens
 * HomeActivity.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.decorations.PaddingItemDecoration;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CategoriesActivity extends ProgressDialogActivity
        implements GridDetailView.IndexSelectionListener,
        GridDetailView.GridClickListener, NoticeDialog.NoticeDialogListener, ControllerHost {
    /**
     * Starts at 1, so the first load from the intent asks for page 1, while onIconClick resets it
     * to 0. getAndIncrement hands out the current value and leaves the next one, so after asking
     * for page 1 the counter holds 2 and onRestart asks again for 2 - 1 = 1.
     */
    private AtomicInteger page = new AtomicInteger(1);
    /**
     * Starts true and is cleared only when a reply carries a null grid or an empty first row.
     */
    private AtomicBoolean loading = new AtomicBoolean(true);
    /**
     * Set by loadCategory and cleared by the receiver on every reply to this action, whether
     * error, empty data, success or exception; onRestart reads it to decide whether to ask again.
     */
    private AtomicBoolean loadingCat = new AtomicBoolean(false);
    private ToolbarView actionBar;
    private Category category;
    private CategoryDetailView categoryHeader;
    private CubeGridsView cubeGrids;
    private MainNavigationListener bottomNav;
    /**
     * Registered only between onResume and onPause, so a grid that finishes loading while the
     * screen is away is never delivered here; onRestart asks again for a load still pending.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() { @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.tortedex.beqbe.services.action.GET_GRID".equals(action)) {
            // The dialog is dismissed before the error check, so it closes on every reply to this
            // action.
            dismissProgressDialog();
            // A reply without the error extra is treated as a success.
            boolean err = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
            if (err) {
                Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                loadingCat.set(false);
            } else {
                try {
                    // A failed cast, or a grid with no rows at all, throws here or below and ends
                    // in the catch, which only clears loadingCat.
                    Grid grid = (Grid) intent.getSerializableExtra("grid");
                    // An empty first row counts as "no more data": loading and loadingCat are
                    // cleared and the header is not rebound.
                    if (grid == null || grid.getRows().get(0).getCubes().isEmpty()) {
                        loading.set(false);
                        loadingCat.set(false);
                        return;
                    }
                    // Binds this.category, which the latest loadCategory set, not a value taken
                    // from the reply.
                    categoryHeader.bindCategory(category);
                    // Only the cubes of row 0 are shown; any later rows in the grid are ignored.
                    cubeGrids.setGrids(grid.getRows().get(0).getCubes());
                    loadingCat.set(false);
                } catch (Exception ex) {
                    loadingCat.set(false);
                }
            }
        }

    }
    };
    private CubeMenuController cubeMenu;

    private void loadCategoryFromIntent() {
        // Without extras nothing is loaded. A null category extra still advances the page counter,
        // because loadCategory returns early only after getAndIncrement has run.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Category category = (Category) getIntent().getSerializableExtra("com.tortedex.beqbe.CATEGORY");
            loadCategory(category, page.getAndIncrement());
        }
    }

    private void setupViews() {
        actionBar = new ToolbarView(this, findViewById(R.id.action_bar));
        categoryHeader = new CategoryDetailView(this, findViewById(R.id.category_header));
        bottomNav = new MainNavigationListener(this,
                findViewById(R.id.bottom_navigation_bar),
                findViewById(R.id.main_categories));
        RecyclerView rv = findViewById(R.id.cubes);
        // Lays the cubes out three per row.
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        rv.addItemDecoration(new PaddingItemDecoration(5, 0, 5, 30));
        cubeGrids = new CubeGridsView(this, rv, true);
        // The header and the bottom bar both report picked categories to onIconClick.
        categoryHeader.setCategoryClickListener(this);
        cubeGrids.setGridClickListener(this);
        bottomNav.setCategoryClickListener(this);
        // The left icon returns to MainCubesActivity and finishes this screen; any other icon id
        // opens the user's own profile, or a login notice if no session is stored.
        actionBar.setIconListener(id -> {
            if (id == R.id.left_icon) {
                Intent i = new Intent(this, MainCubesActivity.class);
                // CLEAR_TOP reuses an existing MainCubesActivity and removes the activities above
                // it in the task.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            } else { if (isUserLoggedIn()) {
                Intent i = new Intent(this, ProfileActivityMain.class);
                i.putExtra("com.tortedex.beqbe.IS_MINE", true);
                startActivity(i);
            } else {
                NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg)
                        .show(getSupportFragmentManager(), "log in");
            }
            }
        });
        actionBar.setLeftIcon(R.drawable.ic_logo_beqbe_short);
        actionBar.setTitleRes(R.string.categories);
        loadProfileThumbnail();
        ViewGroup rootView = (ViewGroup) findViewById(R.id.cubes).getParent();
        setCubeMenuController(new CubeMenuController(this, rootView,CubeMenuController.Type.HOME));
    }

    /**
     * Both a non-zero user id and a non-empty token are needed. A missing id reads as 0 and a
     * missing token as null, and either one gives false.
     */
    private boolean isUserLoggedIn() {
        SharedPreferences mSharedPreferences = getSharedPreferences(
                "MyApp_Settings", Context.MODE_PRIVATE);
        int userId = mSharedPreferences.getInt("com.tortedex.beqbe.USER_ID", 0);
        String authToken = mSharedPreferences.getString("auth_token", null);
        return userId != 0 && !TextUtils.isEmpty(authToken);
    }

    private void loadProfileThumbnail() {
        Profile current = ProfileController.getInstance(this)
                .getProfile();
        // With no stored profile the right icon keeps whatever the layout gives it.
        if (current != null) {
            actionBar.setRightIcon(current.thumbnail);
        }
    }

    public ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open category panel and leaves the screen only on a second
        // press.
        if (bottomNav.isCategoriesExpanded()) {
            bottomNav.hideCategories();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHolder().setActivity(this);
        setContentView(R.layout.activity_categories);
        // Views must exist before the first load, because the broadcast handler writes into
        // categoryHeader and cubeGrids.
        setupViews();
        loadCategoryFromIntent();
    }

    @Override
    protected void onPause() {
        // Unregistering here means replies that arrive while paused are lost; onRestart covers
        // that case.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(receiver);
        if (cubeMenu != null) {
            // The position saved here is restored in onResume, and the joystick is closed so the
            // screen does not come back with it open.
            cubeMenu.saveCubePosition();
            cubeMenu.setJoystickOpen(false);
        }
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A load still pending may have been answered while the screen was away and no receiver
        // was registered, so the same page is asked for again.
        if (loadingCat.get()) {
            loadCategory(category, page.get() - 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_GRID");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, filter);
        // cubeMenu is set in setupViews during onCreate, so it is not null by the time onResume runs.
        cubeMenu.restoreCubePosition();
    }

    @Override
    public void onConfirmed() {
        // Called when the login notice is confirmed.
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenu;
    }

    /**
     * A null category is ignored, so this.category, loadingCat and the dialog stay as they were.
     * The service receives the category id and the page number.
     */
    private void loadCategory(Category category, int page) {
        if (category == null) return;
        this.category = category;
        loadingCat.set(true);
        showProgressDialog(getString(R.string.loading));
        MyIntentService.startGetGrid(this, category.id, page);
    }

    @Override
    public void onGridClick(CubeGrid grid) {
        Intent i = new Intent(this, CubeActivityWebView.class);
        // The cube id is the only data passed to the web view screen.
        i.putExtra("com.tortedex.beqbe.CUBE_ID", grid.id);
        startActivity(i);

    }

    @Override
    public void onIconClick(int categoryId) {
        // Switching category resets the counter to 0, empties the list, then loads page 0 and
        // leaves the counter at 1. If the store has no category for the id, the list is already
        // cleared and category becomes null, so loadCategory does nothing.
        bottomNav.hideCategories();
        Category selectedCategory = CategoryStore.getInstance(this)
                .getCategory(categoryId);
        page.set(0);
        cubeGrids.setGrids(new ArrayList<CubeGrid>());
        category = selectedCategory;
        loadCategory(selectedCategory, page.getAndIncrement());
    }

    /**
     * Called from setupViews with a HOME menu attached to the parent of the cube list.
     */
    public void setCubeMenuController(CubeMenuController controller) {
        cubeMenu = controller;
    }
}
