/*
 * Shows one cube as HTML in a WebView, under a collapsing app bar with a backdrop image, the
 * creator's avatar, a date line and a bottom menu. onCreate builds the views and the WebView, then
 * readIntentCube takes the cube from the launching intent, renders it at once and asks
 * MyIntentService for a fresh copy. The reply comes back as a local broadcast, handled while the
 * screen is resumed, which replaces the shared cube, works out again whether the signed-in user
 * owns it, and re-renders. Taps on links in the page are turned into app screens by
 * UrlInterceptWebViewClient. Page scripts call back through JsBridge, and CustomViewChromeClient
 * swaps in fullscreen video.
 */
package com.tortedex.beqbe.views;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.AnalyticsApplication;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeHtmlRenderer;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.CubeStore;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.customviews.CircleImageView;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.dialog.RegisterContract;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.retrofit.BeqbeApiClient;
import com.tortedex.beqbe.retrofit.BeqbeClient;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ActivityHolder;
import com.tortedex.beqbe.utils.FileUtils;
import com.tortedex.beqbe.creditagricolenx.R;

import java.io.File;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import okhttp3.Cache;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Acts as its own listener for clicks, the app bar offset, notice dialogs, category icons and the
 * cube menu buttons, so all of these callbacks read and write the same cube and isMine fields.
 */
public class CubeActivityWebView extends ProgressDialogActivity implements View.OnClickListener, RegisterContract, NoticeDialog.NoticeDialogListener, AppBarLayout.OnOffsetChangedListener, GridDetailView.IndexSelectionListener, CubeMenuController.ButtonListener, ControllerHost {


    private com.facebook.share.widget.ShareDialog shareDialog;

    AppBarLayout appBar;
    Toolbar toolbar;


    /**
     * Glide options shared by every image load in loadImages; they are built in onCreate before
     * readIntentCube runs, which is what lets the first loadImages call use them.
     */
    private RequestOptions requestOptions;
    private TextView titleText;
    private TextView dateText;

    private CircleImageView homeButton;
    private AppCompatImageView backdropImage;
    private CircleImageView userAvatarView;

    // Data

    private Cube cube = new Cube();
    /**
     * True when the signed-in user created the cube. It picks the left menu button's action (edit
     * or save), the avatar source, the menu type and which service broadcasts onResume listens
     * for.
     */
    private boolean isMine = false;
    /**
     * Loaded once in onCreate; passed to the HTML renderer and searched to find a category's name
     * for the analytics label.
     */
    private Categories categories;

    /**
     * The "MyApp_Settings" preferences, read for the stored user id, profile id and auth token;
     * set in onCreate before readIntentCube needs it.
     */
    private SharedPreferences prefs;
    private CubeMenuController menuController;
    private MainNavigationListener bottomNavController;
    private Tracker analyticsTracker;
    /**
     * Read once in onCreate and sent with posted comments; toggleSavedState and loadCubeHtml read
     * the token from prefs again instead.
     */
    private String authToken;

    private WebView webView;
    private NestedScrollView webViewParent;
    /**
     * Holds the fullscreen view while CustomViewChromeClient shows one; it is GONE otherwise.
     */
    private FrameLayout customViewContainer;

    // View shown fullscreen by the web page (e.g. video)
    private View customView;
    /**
     * Given by the WebView when fullscreen starts and called in onHideCustomView so the page knows
     * the fullscreen view has closed.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Kept in a field so hideCustomView can run the same exit path the page uses.
     */
    private CustomViewChromeClient chromeClient;
    /**
     * Set when JsBridge.resizeWebView gives the content a bottom margin for the keyboard;
     * onBackPressed clears that margin while this is set.
     */
    private boolean marginAdjusted = false;

    /**
     * Makes only the first GET_CUBE_BYSLUG_NOTOKEN reply open a screen; a site link sets it back
     * to false just before each slug request, and it is restored from the saved state under
     * "LOADED".
     */
    private boolean loaded = false;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so service replies
     * are handled only while the screen is in the foreground.
     */
    private BroadcastReceiver updateReceiver;


    /**
     * Passes both the id and the whole cube to the editor.
     */
    private void openEditCube() {
        Intent i = new Intent(this, EditCubeActivity.class);
        i.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
        i.putExtra("com.tortedex.beqbe.CUBE", cube);
        startActivity(i);
    }


    /**
     * Needs both a non-zero stored user id and a non-empty token; otherwise it shows the login
     * notice and changes nothing. The saved flag is flipped before the service answers, and a
     * successful SAVE_CUBE or UNSAVE_CUBE reply sets it to the same value again.
     */
    private void toggleSavedState() {
        int userId = prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
        String authToken = prefs.getString("auth_token", null);
        if (userId == 0 || TextUtils.isEmpty(authToken)) {
            NoticeDialog dialog = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
            dialog.show(getSupportFragmentManager(), "log in");
            return;
        }
        if (!cube.saved_by_user) {
            MyIntentService.startSaveCube(this, cube.id);
            Toast.makeText(getApplicationContext(), R.string.exito_guardar_cubo, Toast.LENGTH_SHORT).show();
            cube.saved_by_user = true;
        } else {
            MyIntentService.startUnsaveCube(this, cube.id);
            Toast.makeText(getApplicationContext(), R.string.exito_borrar_de_libreria, Toast.LENGTH_SHORT).show();
            cube.saved_by_user = false;
        }
    }

    /**
     * Picks the cube from the intent extras. With no extras the screen finishes. A Creation extra
     * is looked up by id in the local CubeStore; a Cube extra is used as is; with only a CUBE_ID
     * the cube is fetched. "is_just_created" stops the server fetch, and the IS_MINE extra holds
     * only until the cube's own creator fields decide it.
     */
    private void readIntentCube() {
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            this.isMine = intentExtras.getBoolean("com.tortedex.beqbe.IS_MINE", false);
            boolean justCreated = intentExtras.getBoolean("is_just_created", false);
            Serializable mCube = intentExtras.getSerializable("com.tortedex.beqbe.CUBE");
            int cubeId = intentExtras.getInt("com.tortedex.beqbe.CUBE_ID", 0);

            if (mCube != null) {
                if (mCube instanceof Creation) {
                    Creation creation = ((Creation)mCube);
                    cubeId = creation.id;
                    // The store may not hold this creation; then cube is null and the else branch
                    // below fetches it by the id taken here.
                    this.cube = CubeStore.getInstance(this).findCube(creation.id);
                } else this.cube = (Cube) mCube;

                if (cube != null) {

                    // Ownership is tried in order: creator_user_id, then creator_profile_id, both
                    // against the stored USER_ID, then creator.id against PROFILE_ID. Example:
                    // creator_user_id 0, creator_profile_id 42 and a stored USER_ID of 42 give
                    // isMine true.
                    if (this.cube.creator_user_id != 0)
                        isMine = this.cube.creator_user_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                    else if (this.cube.creator_profile_id != 0) {
                        // The -11 default on the PROFILE_ID read below keeps an unset profile id
                        // from equalling a creator id of 0.
                        isMine = this.cube.creator_profile_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                    } else if (this.cube.creator != null) {
                        // Search by profile stored
                        isMine = this.cube.creator.id == prefs.getInt("com.tortedex.beqbe.PROFILE_ID", -11);
                    }
                    // Even with a full cube in hand, a fresh copy is requested; the GET_CUBE
                    // broadcast carries it back and the progress dialog stays until any broadcast
                    // arrives.
                    if (this.cube.id != 0 && !justCreated) {
                        showProgressDialog(getString(R.string.cargando_cubo));
                        MyIntentService.startGetCube(this, this.cube.id);
                    }


                    // Sorting in place relies on Ingredient's own ordering; the page is rendered
                    // from the intent's copy now so it shows before the refresh comes back.
                    Collections.sort(this.cube.ingredients);
                    loadCubeHtml(this.cube);
                    loadImages();
                } else {
                    // An empty Cube stands in so loadImages, updateDateText and the ownership loop
                    // below have an object to read rather than null.
                    this.cube = new Cube();
                    if (cubeId != 0 && !justCreated) {
                        showProgressDialog(getString(R.string.cargando_cubo));
                        MyIntentService.startGetCube(this, cubeId);
                    }
                }
            } else {
                if (cubeId != 0 && !justCreated) {
                    showProgressDialog(getString(R.string.cargando_cubo));
                    MyIntentService.startGetCube(this, cubeId);
                }
            }
        } else finish();

        if (this.isMine) {
            for(Ingredient ingredient : this.cube.ingredients) {
                if (!"header".equals(ingredient.kind) && !"title".equals(ingredient.kind)
                        && !"subtitle".equals(ingredient.kind) && !ingredient.uploaded) {
                    break;
                }
            }
        }
    }

    /**
     * The backdrop prefers a local file path over the thumbnail's remote URL. The avatar comes
     * from the signed-in user's stored profile when the cube is theirs, or from the creator's
     * cropped thumbnail otherwise, and nothing is loaded when neither applies. Runs again after
     * every GET_CUBE reply.
     */
    private void loadImages() {
        // Load primary cube image
        if (cube.thumbnail != null) {
            if (cube.thumbnail.filePath != null) {

                RequestBuilder< Drawable > crossFadeRequest = Glide
                        .with(this)
                        .load(new File(cube.thumbnail.filePath));
                crossFadeRequest.apply(requestOptions);
                crossFadeRequest.into(backdropImage);
            } else {
                RequestBuilder< Drawable > crossFadeRequest = Glide
                        .with(this)
                        .load(cube.thumbnail.getMaxUrl());
                crossFadeRequest.apply(requestOptions);
                crossFadeRequest.into(backdropImage);
            }
        }

        // Load user image
        if (isMine) {
            // ProfileController may have no profile yet; then the avatar keeps whatever it already
            // shows.
            Profile p = ProfileController.getInstance(this).getProfile();
            if (p != null) {
                RequestBuilder< Drawable > crossFadeRequest = Glide
                        .with(this)
                        .load(p.thumbnail);
                crossFadeRequest.apply(requestOptions);
                crossFadeRequest.into(userAvatarView);
            }
        } else if (cube.creator != null){
            RequestBuilder< Drawable > crossFadeRequest = Glide
                    .with(this)
                    .load(cube.creator.thumbnail.getThumbUrlCrop());
            crossFadeRequest.apply(requestOptions);
            crossFadeRequest.into(userAvatarView);
        }

        updateDateText(1);
    }


    /**
     * The holder is a shared singleton; onCreate stores this activity in it.
     */
    public ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }


    /**
     * Goes through the chrome client so the layout is restored and the page's callback runs
     * exactly as when the page itself leaves fullscreen.
     */
    public void hideCustomView() {
        chromeClient.onHideCustomView();
    }

    // Whether the web view is showing a fullscreen custom view
    public boolean isCustomViewShown() {
        return customView != null;
    }

    @Override
    public void onBackPressed() {
        // An open category panel takes the back press and closes; only a second press reaches the
        // code below.
        if (bottomNavController.isCategoriesExpanded())
            bottomNavController.hideCategories();
        else {
            // The keyboard margin is cleared before leaving, but not while a fullscreen view is
            // up, since onKeyDown already turns back into leaving fullscreen.
            if (marginAdjusted && !isCustomViewShown()) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webViewParent.getLayoutParams();
                layoutParams.bottomMargin = 0;
                webViewParent.setLayoutParams(layoutParams);
                marginAdjusted = false;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar:
            case R.id.user_name: {
                Intent intent;
                int userId = 0;
                // The creator id falls back from creator_user_id to creator_profile_id to
                // creator.id. Example: 0, 0 and a creator with id 7 give 7; if all are 0 the
                // profile screen gets USER_ID 0.
                if (!isMine) {
                    int creatorUserId = this.cube.creator_user_id;
                    if (creatorUserId == 0) {
                        creatorUserId = this.cube.creator_profile_id;
                        if (creatorUserId == 0 && this.cube.creator != null) creatorUserId = this.cube.creator.id;
                    }
                    if (creatorUserId != 0) {
                        userId = creatorUserId;
                    }

                    intent = new Intent(this, OtherProfileActivity.class);
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", false);
                    intent.putExtra("com.tortedex.beqbe.USER_ID", userId);
                } else {
                    // The owner's own profile screen needs no id, only IS_MINE.
                    intent = new Intent(this, ProfileActivityMain.class);
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
                }
                startActivity(intent);
                break;
            }
            case R.id.home: {
                Intent home = new Intent(this, MainCubesActivity.class);
                // CLEAR_TOP reuses a MainCubesActivity already in the task and finishes every
                // activity above it, this one included.
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(home);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        getActivityHolder().setActivity(this);
        setContentView(R.layout.activity_cube_webview);

        analyticsTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();

        appBar = findViewById(R.id.app_bar);
        ViewGroup parent = ((ViewGroup)appBar.getParent());
        if (savedInstance != null) {
            if (webView != null) webView.restoreState(savedInstance);

        }

        // Set init input mode
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Set menu controller
        menuController = new CubeMenuController(this, parent, CubeMenuController.Type.HOME);
        // The menu's left button then arrives in onButtonClicked.
        menuController.setButtonListener(this);

        // Caches the decoded resource on disk and shows default_picture both while loading and
        // when a load fails.
        requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .placeholder(R.drawable.default_picture)
                .error(R.drawable.default_picture);

        categories = CategoryStore.getInstance(CubeActivityWebView.this).loadCategories();

        CallbackManager callbackManager = CallbackManager.Factory.create();
        shareDialog = new com.facebook.share.widget.ShareDialog(CubeActivityWebView.this);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {
            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });

        // Prepare the Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        backdropImage = findViewById(R.id.main_backdrop);

        // Below code is used to lock the scrolling of appBarLayout
        if (appBar.getLayoutParams() != null) {
            // The custom behavior refuses drags that start on the app bar itself, so the bar moves
            // only with the content's scrolling.
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)appBar.getLayoutParams();

            // We will add a custom behavior to the appBar's layoutParams
            AppBarLayout.Behavior appBarLayoutBehaviour = new AppBarLayout.Behavior();
            appBarLayoutBehaviour.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
                @Override
                public boolean canDrag(AppBarLayout appBarLayout) {
                    // Return false here and your vertical scrolling will be disabled.
                    return false;
                }
            });
            layoutParams.setBehavior(appBarLayoutBehaviour);
        }
        webViewParent = findViewById(R.id.webViewParent);

        //Data - show content here
        customViewContainer = findViewById(R.id.customViewContainer);
        webView = findViewById(R.id.web_view);

        // Handles fullscreen custom views such as HTML5 video
        chromeClient = new CustomViewChromeClient();
        // The same client object is kept in chromeClient so hideCustomView can call it directly.
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new UrlInterceptWebViewClient());

        // Allow javascript in html
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Cached copies of page resources are used whenever present, even if stale; the network is
        // used only on a cache miss.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUserAgentString("Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        // Each @JavascriptInterface method of JsBridge becomes callable from page scripts as a
        // method of that object.
        webView.addJavascriptInterface(new JsBridge(), "ok");  // Name `ok` has to match the one in JS

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts on finger lift only, so a scroll gesture that starts on an image does not
                // open it.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                    if (WebView.HitTestResult.IMAGE_TYPE == result.getType()) {
                        String imgURL = result.getExtra();
                        // Only http and https image addresses go to an outside viewer; inline data
                        // or file images stay in the page.
                        if (imgURL != null && imgURL.startsWith("http")) {
                            try {
                                // Open the image in an external viewer
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(imgURL), "image/*");
                                startActivity(intent);
                            } catch (Exception e) {
                                // Covers the case of no app that views images being installed,
                                // which would otherwise crash the tap.
                                Log.e("StartActivityError", e.getLocalizedMessage());
                            }
                        }
                    }
                }

                // Returning false lets the WebView handle the touch too, so scrolling and link
                // taps keep working.
                return false;
            }
        });

        FileUtils.dpToPx(240.0);
        FileUtils.getActionBarHeight(this);

        dateText = findViewById(R.id.cube_title_date);

        userAvatarView = findViewById(R.id.user_avatar);
        userAvatarView.setOnClickListener(this);

        prefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        // Captured once here; a login later in this screen's life does not reach comments posted
        // from it.
        authToken = prefs.getString("auth_token", null);

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every reply, whatever its action or outcome, closes the loading dialog first.
                dismissProgressDialog();

                // The reply to a cube slug from a site link: a new copy of this screen is opened
                // with the fetched cube, and loaded blocks a second reply from opening another.
                if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(intent.getAction())) {
                    if (loaded) return;
                    Serializable mCube = intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                    if (mCube == null) return;
                    cube = (Cube) mCube;
                    Intent intentCube = new Intent(CubeActivityWebView.this, CubeActivityWebView.class);
                    intentCube.putExtra("com.tortedex.beqbe.CUBE", cube);
                    // This instance stops following the app bar offset at once, since the new
                    // screen now sits on top.
                    appBar.removeOnOffsetChangedListener(CubeActivityWebView.this);

                    startActivity(intentCube);
                    loaded = true;
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE".equals(intent.getAction())) {
                    // On error only a toast is shown, and cube and isMine keep their earlier
                    // values.
                    boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (error) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        Cube mCube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (mCube == null) return;
                        cube = mCube;

                        // Same ownership order as in readIntentCube; the -2 default here also
                        // stays clear of a creator id of 0.
                        if (cube.creator_user_id != 0)
                            isMine = cube.creator_user_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                        else if (cube.creator_profile_id != 0)
                            isMine = cube.creator_profile_id == prefs.getInt("com.tortedex.beqbe.USER_ID", 0);
                        else if (cube.creator != null) {
                            // Search by profile stored
                            isMine = cube.creator.id == prefs.getInt("com.tortedex.beqbe.PROFILE_ID", -2);
                        }

                        // titleText is set here but not in readIntentCube, so the title appears
                        // only once the server copy arrives.
                        titleText.setText(cube.name);

                        if (isMine) {
                            for(Ingredient ingredient : cube.ingredients) {
                                if (!"header".equals(ingredient.kind) && !"title".equals(ingredient.kind)
                                        && !"subtitle".equals(ingredient.kind) && !ingredient.uploaded) {

                                    break;
                                }
                            }
                        }

                        // Sorted before rendering, as in readIntentCube.
                        Collections.sort(cube.ingredients);

                        loadCubeHtml(cube);
                        loadImages();
                        updateDateText(1);

                        // Only the owner's own cubes are written back to the local store.
                        if (isMine) CubeStore.getInstance(CubeActivityWebView.this).updateCube(mCube);
                    }

                    // The menu type is set after every GET_CUBE reply, including a failed one,
                    // from whatever isMine now holds.
                    if (isMine) menuController.setType(CubeMenuController.Type.USER_CUBE);
                    else menuController.setType(CubeMenuController.Type.OTHER_CUBE);
                } else if ("com.tortedex.beqbe.services.action.SAVE_CUBE".equals(intent.getAction())) {
                    // A "cube_exists" extra carries a message text that is shown as is and for
                    // longer; any other error shows the generic save failure.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        if (intent.hasExtra("cube_exists")) {
                            Toast.makeText(context, intent.getStringExtra("cube_exists"), Toast.LENGTH_LONG).show();
                        } else Toast.makeText(context, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
                    } else cube.saved_by_user = true;

                } else if ("com.tortedex.beqbe.services.action.UNSAVE_CUBE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_guardar_cubo, Toast.LENGTH_SHORT).show();
                    } else cube.saved_by_user = false;

                } else if ("com.tortedex.beqbe.services.action.ING_UPLOADED".equals(intent.getAction())) {
                    // Registered only for the owner; the updated cube is stored and the page
                    // re-rendered, without sorting again or reloading images.
                    if (!intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Cube mCube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        if (mCube != null) {
                            cube = mCube;
                            CubeStore.getInstance(CubeActivityWebView.this).updateCube(mCube);

                            for(Ingredient ingredient : cube.ingredients) {
                                if (!"header".equals(ingredient.kind) && !"title".equals(ingredient.kind)
                                        && !"subtitle".equals(ingredient.kind) && !ingredient.uploaded) {
                                    break;
                                }
                            }

                            loadCubeHtml(cube);
                        }
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG".equals(intent.getAction())) {
                    // Answers a /p/ profile link tapped in the page; this screen finishes after
                    // opening the profile.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else {
                        int userId = intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0);
                        if (userId == 0) return;
                        // Compared with the stored user id: a match opens the user's own profile
                        // screen, anything else another user's profile with that id.
                        boolean profileIsMine = userId == getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
                        Intent i;
                        if (!profileIsMine) {
                            i = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                            i.putExtra("com.tortedex.beqbe.USER_ID", userId);
                        } else {
                            i = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);
                        }
                        i.putExtra("com.tortedex.beqbe.IS_MINE", profileIsMine);
                        startActivity(i);
                        finish();
                    }


                }
            }
        };


        // Category taps from the bottom bar come back through onIconClick.
        bottomNavController = new MainNavigationListener(this,
                findViewById(R.id.bottom_navigation_bar), findViewById(R.id.main_categories));
        bottomNavController.setCategoryClickListener(this);

        homeButton = findViewById(R.id.home);
        homeButton.setOnClickListener(this);

        titleText = findViewById(R.id.action_bar_title);
        readIntentCube();
        loadImages();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) ((ViewGroup) parent).removeView(webView);

            webView.removeAllViews();
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (isCustomViewShown()) {
                hideCustomView();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.getBooleanExtra("reset_cube", false);
        // Only replaces what getIntent returns; nothing is reloaded here, so the shown cube stays
        // the same until the screen is created again.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();

        if (menuController != null) {
            menuController.saveCubePosition();
            menuController.setJoystickOpen(false);
        }
        dismissProgressDialog();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        appBar.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        loaded = savedInstanceState.getBoolean("LOADED", false);
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        appBar.addOnOffsetChangedListener(this);

        menuController.restoreCubePosition();

        IntentFilter iF = new IntentFilter("com.tortedex.beqbe.services.action.GET_CUBE");
        iF.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        iF.addAction("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG");
        if (isMine) {
            iF.addAction("com.tortedex.beqbe.services.action.ING_UPLOADED");
        } else {
            iF.addAction("com.tortedex.beqbe.services.action.SAVE_CUBE");
            iF.addAction("com.tortedex.beqbe.services.action.UNSAVE_CUBE");
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, iF);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putBoolean("LOADED", loaded);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isCustomViewShown()) hideCustomView();
        webView.stopLoading();
    }

    @Override
    public void onConfirmed() {
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public CubeMenuController getMenuController() {
        return this.menuController;
    }


    /**
     * content_modified_at wins over updated_at, shown as dd/MM/yyyy. Example: content_modified_at
     * null and updated_at set shows updated_at's date; with neither date and a non-empty name the
     * name is shown; otherwise the text is left unchanged.
     */
    private void updateDateText(int listSize) {
        CharSequence date;
        if (cube.content_modified_at != null || cube.updated_at != null) {
            if (cube.content_modified_at != null)
                date = DateFormat.format("dd/MM/yyyy", cube.content_modified_at);
            else date = DateFormat.format("dd/MM/yyyy", cube.updated_at);
            dateText.setText(date);
        } else if (!TextUtils.isEmpty(cube.name)) {
            dateText.setText(cube.name);
        }
    }

    /**
     * The category comes from the local store and is passed to CategoriesActivity as a serialized
     * extra.
     */
    private void openCategory(int id) {

        Category category = CategoryStore.getInstance(CubeActivityWebView.this).getCategory(id);

        Intent intent = new Intent(CubeActivityWebView.this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
        startActivity(intent);
    }


    @Override
    public void onButtonClicked(int id) {
        if (id == R.id.btn_left) {
            if (isMine) {
                // Edit cube
                openEditCube();
            } else {
                // Save to library
                toggleSavedState();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * The renderer gets the current categories and a token read fresh from prefs. The site's base
     * URL makes relative links in the HTML resolve against the site, so tapping one reaches the
     * site branch of shouldOverrideUrlLoading.
     */
    private void loadCubeHtml(Cube cube) {
        CubeHtmlRenderer cubeRenderer = new CubeHtmlRenderer(this, cube, categories,
            getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getString("auth_token", null), true);
        String html = cubeRenderer.getHtml();
        webView.loadDataWithBaseURL("https://www.cubesite.example", html, "text/html", "UTF-8", null);
    }


    // App bar methods implementation
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // With the category panel open the bar is collapsed at once, without animation. Otherwise
        // the date hides within 100 px of full collapse. Example: scroll range 500 and offset -450
        // give 450-500 = -50, above -100, so it hides; offset -300 gives -200, so it shows.
        if (bottomNavController.isCategoriesExpanded()) appBar.setExpanded(false, false);
        else if (Math.abs(verticalOffset)-appBarLayout.getTotalScrollRange() > -100) {
            dateText.setVisibility(View.GONE);

        } else dateText.setVisibility(View.VISIBLE);
    }

    // Category View Click listener
    @Override
    public void onIconClick(int categoryId) {
        // The panel is closed before the category screen opens, so it is not still open on return.
        bottomNavController.hideCategories();
        openCategory(categoryId);
    }


    /**
     * Page scripts call these methods on a WebView background thread, so every view change below
     * is handed to the UI thread.
     */
    class JsBridge {

        /**
         * volatile because it is set on the bridge thread and cleared by the layout listener on
         * the UI thread.
         */
        private volatile boolean resizeListening;

        @JavascriptInterface
        public void removeWebViewParentMargin(){
            // The params object is changed here but applied on the UI thread, where marginAdjusted
            // is also cleared.
            final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webViewParent.getLayoutParams();
            layoutParams.bottomMargin = 0;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    marginAdjusted = false;
                    webViewParent.setLayoutParams(layoutParams);
                }
            });
        }

        @JavascriptInterface
        public void resizeWebView(){
            // One listener at a time: it stays until the keyboard closes, so a repeated call adds
            // no other.
            if (resizeListening) return;
            resizeListening = true;
            // The global layout listener runs after every layout of the window; the part of the
            // screen below the visible frame is taken as the keyboard's height.
            final View decorView = getWindow().getDecorView();
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    // Example: a screenHeight of 1920 and a visible bottom of 1200 give a 720 px
                    // bottom margin, lifting the content above the keyboard.
                    int heightDiff = menuController.screenHeight - r.bottom;

                    final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) webViewParent.getLayoutParams();
                    boolean adjusted = true;
                    // Only when the visible frame reaches below screenHeight is the margin dropped
                    // and the listener removed, which frees resizeWebView to add a new one.
                    if (heightDiff < 0) {
                        layoutParams.bottomMargin = 0;
                        adjusted = false;
                        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        resizeListening = false;
                    } else layoutParams.bottomMargin = heightDiff;

                    final boolean finalAdjusted = adjusted;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            marginAdjusted = true;
                            webViewParent.setLayoutParams(layoutParams);
                            if (!finalAdjusted) return;
                            // Posted so the scroll runs after the layout pass that applies the new
                            // margin; with no margin there is nothing to scroll to.
                            webViewParent.post(new Runnable() {
                                @Override
                                public void run() {
                                    webViewParent.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }
                    });

                }
            });
        }

        @JavascriptInterface
        public void scrollToBottom(){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Posted on the scroll view so the scroll waits for any layout already
                    // pending.
                    webViewParent.post(new Runnable() {
                        @Override
                        public void run() {
                            webViewParent.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void sendCommentToServer(String message) {
            // Sent as {"comment":{"text": message}} for the current cube, with the token captured
            // in onCreate.
            JsonObject messageJson = new JsonObject();
            messageJson.addProperty("text", message);
            JsonObject wrapper = new JsonObject();
            wrapper.add("comment", messageJson);
            // Each call builds its own client with a 10 MiB (10,485,760 byte) response cache in
            // the app's cache directory.
            BeqbeClient client = BeqbeApiClient.createService(BeqbeClient.class, new Cache(getCacheDir(),
                    10 * 1024 * 1024));
            client.sendComment(cube.id, wrapper, authToken).enqueue(new Callback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // The callback may come on a network thread; the toast needs the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CubeActivityWebView.this, R.string.error_posting_comment, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // A rejected comment, e.g. with an expired token, is reported and not listed.
                    if (!response.isSuccessful()) {
                        onFailure(call, new HttpException(response));
                        return;
                    }
                    // On success the page's addMessageTolist function is run on the UI thread to
                    // show the new comment.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:addMessageTolist()");
                        }
                    });
                }
            });
        }

        @JavascriptInterface
        public void showLoginDialog() {
            // The dialog needs the UI thread and the fragment manager, so it is shown from there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NoticeDialog dialog = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
                    dialog.show(getSupportFragmentManager(), "log in");
                }
            });
        }
    }

    /* WebViewClient that intercepts url calls with our custom scheme */
    private class UrlInterceptWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("intent://")) {
                try {
                    // Clearing the component and selector and adding BROWSABLE lets the intent
                    // reach only activities that accept browsable links for its action and data,
                    // not a class the page names; it starts only when one resolves.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();
                        PackageManager packageManager = getPackageManager();
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            startActivity(intent);
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

            } else if (url.startsWith("custom:///gotoqube") || url.startsWith("custom:///gotoprofile")) {
                Intent intent;
                String[] args = url.split("-");
                int id;
                try {
                    id = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return true;
                }

                if (url.startsWith("custom:///gotoqube")) {
                    intent = new Intent(CubeActivityWebView.this, CubeActivityWebView.class);
                    intent.putExtra("com.tortedex.beqbe.CUBE_ID", id);
                } else {
                    // A profile id equal to the stored user id opens the user's own profile
                    // screen.
                    boolean profileIsMine = id == getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
                    if (!profileIsMine) {
                        intent = new Intent(CubeActivityWebView.this, OtherProfileActivity.class);
                        intent.putExtra("com.tortedex.beqbe.USER_ID", id);
                    } else {
                        intent = new Intent(CubeActivityWebView.this, ProfileActivityMain.class);
                    }
                    intent.putExtra("com.tortedex.beqbe.IS_MINE", profileIsMine);
                }
                startActivity(intent);

            } else if (url.startsWith("custom:///category")) {
                // Analytics
                String[] args = url.split("-");
                // Same -<id> form as above; the id also picks the category's name for the
                // analytics event.
                int categoryId;
                try {
                    categoryId = Integer.parseInt(args[1]);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return true;
                }

                String categoryName = null;
                for (Category category : categories) {
                    if (category.id == categoryId) {
                        categoryName = category.name;
                        break;
                    }
                }

                com.google.android.gms.analytics.HitBuilders.EventBuilder builder = new com.google.android.gms.analytics.HitBuilders.EventBuilder();
                builder.setCategory("Action");
                builder.setAction("Pulsar Categoria");
                // Id and name are simply joined: id 3 with name "Sports" gives "3Sports", and an
                // id missing from categories gives "3null".
                builder.setLabel(categoryId + categoryName);
                analyticsTracker.send(builder.build());

                openCategory(categoryId);

            } else if (url.startsWith("custom:///etiqueta")) {
                String[] args = url.split("-");
                if (args.length > 1 && !TextUtils.isEmpty(args[1])) {
                    Intent tagIntent = new Intent(CubeActivityWebView.this, SearchActivity.class);
                    tagIntent.putExtra("com.tortedex.beqbe.STRING_TO_SEARCH", args[1].replace(" ", "+"));
                    startActivity(tagIntent);
                }
            } else if (url.startsWith("https://www.cubesite.example")){

                Uri uri = Uri.parse(url);
                // A link with no path, or a bare /p, names no cube or profile, so it does nothing.
                List<String> segments = uri.getPathSegments();
                if (segments.isEmpty() || (segments.size() == 1 && "p".equals(segments.get(0)))) {
                    return true;
                }
                String firstPathSegment = uri.getPathSegments().get(0);
                if ("p".equals(firstPathSegment)) {
                    // A /p/<slug> link asks the service for that profile; the GET_PROFILE_BYSLUG
                    // reply opens it.
                    String profileSlug = uri.getPathSegments().get(1);

                    MyIntentService.startGetProfileBySlug(CubeActivityWebView.this, profileSlug);
                } else {
                    if ("help".equals(firstPathSegment)) {
                        return true;
                    } else {
                        // Any other first segment is taken as a cube slug; loaded is reset so the
                        // coming reply may open the new screen.
                        CubeActivityWebView.this.loaded = false;
                        MyIntentService.startGetCubeBySlugNoToken(CubeActivityWebView.this, firstPathSegment);
                    }
                }
            } else if (url.startsWith("http")) {
                // Other web addresses leave the app for whatever handles them.
                startActivity(new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url)));
            } else {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No installed app opens this scheme, so the link does nothing.
                    e.printStackTrace();
                }
            }
            return true;
        }
    }

    /**
     * Takes over the screen for fullscreen page content such as HTML5 video and puts the normal
     * layout back when it ends.
     */
    private class CustomViewChromeClient extends WebChromeClient {

        // Fullscreen view controller, hides and shows views when set fullscreen video
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // The overload with an orientation passes it over, so both entry points share one
            // path.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // Only one fullscreen view at a time: a second request is refused at once through its
            // own callback.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            // INVISIBLE keeps the hidden views' space in the layout, so they come back in the same
            // place.
            findViewById(R.id.app_bar).setVisibility(View.INVISIBLE);
            webViewParent.setVisibility(View.INVISIBLE);
            menuController.hideLayout();

            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view, new CoordinatorLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            customViewCallback = callback;
            // The user may rotate while fullscreen; onHideCustomView locks portrait again.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            // Portrait is set even when no custom view is shown, so each hide request ends in
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (customView == null) {

                return;
            }
            // Restore unaffected layout
            menuController.showLayout();
            findViewById(R.id.app_bar).setVisibility(View.VISIBLE);
            webViewParent.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);

            // The view is removed and the field cleared before the callback runs, so a show
            // request caused by the callback is not refused as a second one.
            customView.setVisibility(View.GONE);
            customViewContainer.removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
        }
    }
}
