/*
 * Home screen that shows the main cube grid. onCreate registers the grid receiver, sends a
 * logged-out user to HomeActivity, and builds the toolbar, grid view, bottom navigation and cube
 * menu. It then shows any cached grid from the files directory and always asks MyIntentService for
 * a fresh one. The answer reaches gridReceiver, which drops rows with no cubes and rebinds the
 * grid. Taps on a cube or a category icon open their detail screens, and the cube menu's position
 * is saved on pause and restored on resume.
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

import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.GridController;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;

import java.io.File;
import java.util.Iterator;

public class MainCubesActivity extends ProgressDialogActivity implements GridDetailView.IndexSelectionListener,
        GridDetailView.GridClickListener,ControllerHost, NoticeDialog.NoticeDialogListener {

    private ToolbarView actionBar;
    private MainNavigationListener bottomNav;
    private GridDetailView cubeView;


    private CubeMenuController cubeMenu;

    /**
     * Handles results for the main grid, not a category's; it is registered from onCreate to
     * onDestroy, so a result that arrives while the screen is paused or stopped is still shown.
     */
    private BroadcastReceiver gridReceiver =  new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts for a category grid carry is_cat true and are ignored here; a missing
            // extra counts as the main grid.
            if ("com.tortedex.beqbe.services.action.GET_GRID".equals(action) && !intent.getBooleanExtra("is_cat", false)) {
                dismissProgressDialog();
                boolean isError = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                if (isError) {
                    Toast.makeText(context, R.string.error_obtener_grid, Toast.LENGTH_SHORT).show();
                } else {
                    // removeEmptyRows changes this grid in place before it is bound.
                    Grid myGrid = (Grid) intent.getSerializableExtra("grid");
                    removeEmptyRows(myGrid);
                    cubeView.bindGrid(myGrid);
                }
            }
        }
    };

    /**
     * Order matters: the grid view and navigation must exist before their listeners are set, and
     * the cube menu is created last. onResume calls the cube menu without a null check, so this
     * has to run in onCreate.
     */
    private void initViews() {

        actionBar = new ToolbarView(this, findViewById(R.id.action_bar));
        cubeView = new GridDetailView(findViewById(R.id.main_cube),findViewById(R.id.categories));
        bottomNav = new MainNavigationListener(this, findViewById(R.id.bottom_navigation_bar), findViewById(R.id.main_categories));

        cubeView.setRowClickListener(this);
        cubeView.setGridClickListener(this);
        bottomNav.setCategoryClickListener(this);
        actionBar.setCenterIcon(R.drawable.ic_logo_beqbe);
        // Only the right icon is handled. It opens the user's own profile when a session is saved;
        // otherwise it shows a login notice whose confirmation goes through onConfirmed.
        actionBar.setIconListener(action -> {
            if(action == R.id.right_icon) {
                if (hasSavedSession()) {
                    Intent i = new Intent(this, ProfileActivityMain.class);
                    i.putExtra("com.tortedex.beqbe.IS_MINE", true);
                    startActivity(i);
                } else {
                    NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg).show(getSupportFragmentManager(), "log in");
                }
            }
        });
        loadProfileThumbnail();

        // The menu is attached to the parent of the cubes container, not to the container itself.
        ViewGroup container = (ViewGroup) findViewById(R.id.cubes_container).getParent();
        setCubeMenuController(new CubeMenuController(this, container, CubeMenuController.Type.HOME));
    }

    /**
     * Logged in means a non-zero user id and a non-empty token in the app's private preferences;
     * for example, id 42 with no token counts as logged out.
     */
    private boolean isUserLoggedIn(){
        SharedPreferences prefs = getSharedPreferences(
                "MyApp_Settings", Context.MODE_PRIVATE);
        int currentId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = prefs.getString("auth_token", null);

        return  (currentId != 0 && !TextUtils.isEmpty(token));
    }

    /**
     * Applies the same test to the same keys as isUserLoggedIn, and decides whether the profile
     * icon opens the profile.
     */
    private boolean hasSavedSession() {
        SharedPreferences prefs = getSharedPreferences(
                "MyApp_Settings", Context.MODE_PRIVATE);
        int currentId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String token = prefs.getString("auth_token", null);
        return (currentId != 0 && !TextUtils.isEmpty(token));
    }

    /**
     * Shows the cached grid at once when the file yields at least one row; a missing file, a null
     * load or an empty grid puts up the loading dialog instead. Either way a fresh grid is
     * requested, and gridReceiver dismisses the dialog and rebinds when it arrives.
     */
    private void loadGrid() {

        Grid myGrid = null;

        File file = new File(this.getFilesDir(), "grid_cache.json");
        if (file.exists()) {
            myGrid = GridController.getInstance().loadGrid(file);
            if(myGrid == null || myGrid.getRows().isEmpty()) {
                showProgressDialog(getString(R.string.loading));
            } else {
                removeEmptyRows(myGrid);
                cubeView.bindGrid(myGrid);
            }
        } else {
            showProgressDialog(getString(R.string.loading));
        }

        requestGridSync();
    }

    private void loadProfileThumbnail() {
        ProfileController profileController = ProfileController.getInstance(this);
        Profile myProfile = profileController.getProfile();
        // With no stored profile the thumbnail is not set.
        if(myProfile != null){
            actionBar.setRightIcon(myProfile.thumbnail);
        }
    }

    private void goToHome(){
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    private void redirectIfNotLoggedIn(){
        if(!isUserLoggedIn()) {
            goToHome();
            finish();
        }
    }

    private void requestGridSync() {
        MyIntentService.startGetGrid(this, 0, 1);
    }

    public ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open categories panel and leaves the screen only when the panel
        // is already closed.
        if(bottomNav.isCategoriesExpanded()){
            bottomNav.hideCategories();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHolder().setActivity(this);
        setContentView(R.layout.activity_cubes);
        // The receiver is registered before loadGrid sends the request, so the answer cannot
        // arrive unheard.
        IntentFilter filter = new IntentFilter("com.tortedex.beqbe.services.action.GET_GRID");
        LocalBroadcastManager.getInstance(this).registerReceiver(gridReceiver, filter);
        redirectIfNotLoggedIn();
        initViews();
        loadGrid();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gridReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The position saved here is restored in onResume, and the joystick is closed so the
        // screen does not come back with it open.
        if (cubeMenu != null) {
            cubeMenu.saveCubePosition();
            cubeMenu.setJoystickOpen(false);
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        cubeMenu.restoreCubePosition();
    }

    @Override
    public void onConfirmed() {
        // Confirming the login notice opens HomeActivity; this screen stays in the back stack.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenu;
    }


    /**
     * Iterator.remove is used because removing through the list while a for-each walks it would
     * throw ConcurrentModificationException. For example, rows holding 3, 0 and 2 cubes leave two
     * rows.
     */
    private void removeEmptyRows(Grid grid){
        Iterator<Grid.Row> rowIterator = grid.getRows().iterator();
        while(rowIterator.hasNext()){
            if(rowIterator.next().getCubes().isEmpty()){
                rowIterator.remove();
            }
        }
    }


    @Override
    public void onGridClick(CubeGrid grid) {
        Intent intent = new Intent(this, CubeActivityWebView.class);
        // The cube screen receives only the cube id.
        intent.putExtra("com.tortedex.beqbe.CUBE_ID", grid.id);
        startActivity(intent);
    }

    @Override
    public void onIconClick(int categoryId) {
        // The panel is closed first so it is collapsed on return. The full Category from
        // CategoryStore is passed, not just its id.
        bottomNav.hideCategories();
        Category category = CategoryStore.getInstance(this).getCategory(categoryId);
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
        startActivity(intent);
    }

    public void setCubeMenuController(CubeMenuController cubeMenu) {
        this.cubeMenu = cubeMenu;
    }
}
