/*
 * Runs the sign-in screen. With an auth_token already in the MyApp_Settings preferences, it starts
 * a grid fetch and hands over to MainCubesActivity at once; otherwise it wires the buttons to a
 * login dialog, a registration dialog or Google sign-in. Dialog callbacks such as onLogin,
 * onRegister and onEmailSubmitted show one shared progress dialog and start a MyIntentService
 * request. The replies come back as local broadcasts to the receiver, which is registered in
 * onResume and unregistered in onPause; it closes the progress dialog and branches on the action.
 * Cubes fetched by slug or id are rendered to HTML in a WebView whose HomeWebViewClient turns link
 * clicks into further cube requests.
 */
package com.tortedex.beqbe.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.tortedex.beqbe.controllers.CubeHtmlRenderer;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.ConfirmationDialog;
import com.tortedex.beqbe.dialog.ForgotPasswordDialog;
import com.tortedex.beqbe.dialog.LoginDialog;
import com.tortedex.beqbe.dialog.RegisterDialogFragment;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements View.OnClickListener, LoginDialog.LoginListener, RegisterDialogFragment.RegisterListener, GoogleApiClient.OnConnectionFailedListener, ForgotPasswordDialog.ForgotPasswordListener {

    protected enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    /**
     * Records which dialog flow was opened: MAIL for the registration dialog, ALREADY_REGISTERED
     * for the login dialog and after a confirmation; it survives recreation through the
     * saved-state Bundle.
     */
    public enum RegisterMethod {
        MAIL,
        ALREADY_REGISTERED,
    }

    /**
     * The dialog opened from onClick. The receiver casts it to LoginDialog or
     * RegisterDialogFragment by broadcast action, and showConfirmation and onForgotPasswordClicked
     * dismiss it, so it must be non-null and of the matching type when those run.
     */
    private DialogFragment dialogFragment;
    private ProgressDialog progressDialog;
    /**
     * Its name is written into the saved state in onSaveInstanceState.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    private BroadcastReceiver receiver;
    private RegisterMethod registerMethod = RegisterMethod.ALREADY_REGISTERED;
    private ForgotPasswordDialog forgotDialog;
    private WebView webView;
    private GoogleApiClient googleApiClient;

    /**
     * Null-checked because lifecycle callbacks call it whether or not any progress was shown; the
     * dialog object is kept for reuse.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
        }

    }

    /**
     * Builds one spinner dialog lazily and reuses it; the isShowing check keeps repeated requests
     * from showing it twice.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void showConfirmation() {
        registerMethod = RegisterMethod.ALREADY_REGISTERED;
        DialogFragment dialog = new ConfirmationDialog();
        // Closes the login or registration dialog before the confirmation appears; this
        // dereferences dialogFragment, so one must have been opened.
        dialogFragment.dismiss();
        dialog.show(getSupportFragmentManager(), "confirmation");
    }

    @Override
    public void onEmailSubmitted(String email) {
        showProgress();
        MyIntentService.startRecoverPassword(this, email);
    }

    @Override
    public void onLogin(final String username, final String password) {
        showProgress();
        MyIntentService.startLogin(this, username, password);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // result of the Google sign-in flow
        if (requestCode == 9001) {
            // Uses the same request code as the Google button in onClick; the parsed result goes
            // to handleSignInResult.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }


    @Override
    public void onBackPressed() {
        // Back first walks the cube page's web history and only leaves the activity when there is
        // none.
        if (webView!=null&&webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.createAccount:
                // createAccount opens LoginDialog with ALREADY_REGISTERED, while loginMail below
                // opens RegisterDialogFragment with MAIL; both dialogs are shown under the tag
                // "login".
                registerMethod = HomeActivity.RegisterMethod.ALREADY_REGISTERED;
                dialogFragment = new LoginDialog();
                dialogFragment.show(getSupportFragmentManager(), "login");
                break;

            case R.id.loginMail:
                registerMethod = HomeActivity.RegisterMethod.MAIL;
                dialogFragment = new RegisterDialogFragment();
                dialogFragment.show(getSupportFragmentManager(), "login");
                break;

            case R.id.loginGoogle:
                // The sign-in intent comes from the auto-managed client built in onCreate; its
                // result returns in onActivityResult.
                startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 9001);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Asks Google sign-in to include the account email, which handleSignInResult copies into
        // the User.
        gsoBuilder.requestEmail();
        GoogleSignInOptions gso = gsoBuilder.build();


        GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
        // Auto-management connects and disconnects the client with this activity's lifecycle and
        // reports unresolved connection failures to onConnectionFailed.
        apiBuilder.enableAutoManage(this, this);
        apiBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        googleApiClient = apiBuilder.build();




        // A stored token means the user is already signed in; null means the sign-in screen is set
        // up below.
        String token = getSharedPreferences("MyApp_Settings", MODE_PRIVATE).getString("auth_token", null);

        if (token != null) {
            MyIntentService.startGetGrid(this, 0, 1);

            Intent intent = new Intent(this, MainCubesActivity.class);
            intent.putExtra("loading_grid", true);
            // CLEAR_TOP brings back an existing MainCubesActivity in the task by closing anything
            // above it; finish and return then skip the screen setup below.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.loginMail).setOnClickListener(this);
        findViewById(R.id.createAccount).setOnClickListener(this);
        findViewById(R.id.loginGoogle).setOnClickListener(this);

        // Created only on the signed-out path; onResume registers it and onPause unregisters it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every reply ends the pending request, so the spinner is closed before branching.
                dismissProgress();
                String action = intent.getAction();
                if ("com.bpmsocialmedia.services.action.LOGIN".equals(action)) {
                    // The error flag defaults to true, so a login reply without it counts as
                    // failure; a text sent with the reply takes precedence over the generic error
                    // string.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", true)) {
                        if(intent.getStringExtra("text")!=null) {
                            ((LoginDialog) dialogFragment).showError(intent.getStringExtra("text"));
                        } else {
                            ((LoginDialog) dialogFragment).showError(getResources().getString(R.string.error_acceso));
                        }
                    } else {
                        // On success the login dialog is closed if still attached, then
                        // MainCubesActivity opens with reload_cubes and this screen finishes.
                        if (dialogFragment != null && dialogFragment.isAdded()) {
                            dialogFragment.dismiss();
                            dialogFragment = null;
                        }

                        Intent openMainCubes = new Intent(HomeActivity.this, MainCubesActivity.class);
                        openMainCubes.putExtra("reload_cubes", true);
                        openMainCubes.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(openMainCubes);
                        finish();
                    }

                } else if ("com.bpmsocialmedia.services.action.REGISTER".equals(action)) {
                    // The confirmation flag is checked first, so a reply carrying it shows the
                    // confirmation dialog whatever its error flag; a success without it only
                    // closes the spinner.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.CONFIRMATION", false)) {
                        showConfirmation();
                    } else if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", true)) {
                        if(intent.getStringExtra("text")!=null) {
                            ((RegisterDialogFragment) dialogFragment).showError(intent.getStringExtra("text"));
                        } else {
                            ((RegisterDialogFragment) dialogFragment).showError(getResources().getString(R.string.error_acceso));
                        }
                    }




                }else if ("com.tortedex.beqbe.services.action.RECOVER_PASSWORD".equals(action)) {
                    // The recovery outcome is reported only by toast, again treating a missing
                    // error flag as failure.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", true)) {
                        if(intent.getStringExtra("text")!=null) {
                            Toast.makeText(context, intent.getStringExtra("text"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(context, R.string.error_recovering_pass, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, R.string.email_pass_recovery_sended, Toast.LENGTH_LONG).show();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(action)||"com.tortedex.beqbe.services.action.GET_CUBE".equals(action)) {
                    // Here the error flag defaults to false, so a cube reply without it counts as
                    // success; a null cube is then dropped with no message.
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        Cube cube =  (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");

                        if(cube==null) {
                            return;
                        } else {

                            // Ingredients are sorted in place before rendering, so the HTML and
                            // the cube passed on both use the sorted order.
                            Collections.sort(cube.ingredients);

                            loadCube(cube);

                            // Only slug lookups made without a token, such as the terms link, also
                            // open CubeActivityWebView; id lookups just render into the WebView.
                            if("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN".equals(action)) {
                                Intent openCube = new Intent(HomeActivity.this,CubeActivityWebView.class);
                                openCube.setAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
                                openCube.putExtra("com.tortedex.beqbe.CUBE", cube);
                                startActivity(openCube);
                            }


                        }
                    }
                } else if ("com.tortedex.beqbe.CONFIRMATION".equals(action)) {
                    showConfirmation();
                }
            }
        };


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
        if (webView!=null) {
            webView.onPause();
        }
        // Pairs with the registration in onResume, so broadcasts are not delivered while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads the value under the same key that onSaveInstanceState writes.
        registerMethod = (RegisterMethod) savedInstanceState.getSerializable("com.example.hellofacebook:RegisterMethod");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView!=null) {
            webView.onResume();
        }
        // The receiver gets only the actions added to this filter.
        IntentFilter filter = new IntentFilter("com.bpmsocialmedia.services.action.LOGIN");
        filter.addAction("com.bpmsocialmedia.services.action.REGISTER");
        filter.addAction("com.tortedex.beqbe.services.action.LOGIN_FB");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE");
        filter.addAction("com.tortedex.beqbe.services.action.RECOVER_PASSWORD");
        filter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG_NOTOKEN");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("com.example.hellofacebook:PendingAction",
                pendingAction.name());
        outState.putSerializable("com.example.hellofacebook:RegisterMethod", registerMethod);
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgress();
    }

    @Override
    public void onTermsClick() {

        // The terms page is fetched as a cube by the slug kept in resources; the
        // GET_CUBE_BYSLUG_NOTOKEN reply renders it and opens CubeActivityWebView.
        MyIntentService.startGetCubeBySlugNoToken(this,getString(R.string.termsAndConditionsUrl));

    }

    @Override
    public void onForgotPasswordClicked() {
        // Closes the login dialog first; dialogFragment is left pointing at it.
        dialogFragment.dismiss();
        forgotDialog = ForgotPasswordDialog.newInstance();
        forgotDialog.show(getSupportFragmentManager(), "forgot");
    }

    private void loadCube(Cube cube) {
        // The single WebView is reused: it is detached from any parent so it can be placed again,
        // and settings and clients are applied only on first creation.
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
        } else {
            webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setAllowContentAccess(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUserAgentString("Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new HomeWebViewClient());
        }
        CubeHtmlRenderer cubeHtmlRenderer = new CubeHtmlRenderer(this,cube, null, null,false);

        String html = cubeHtmlRenderer.getHtml();

        // Loading with a base URL lets relative links in the HTML resolve against that site, and
        // clicks on them go through HomeWebViewClient.shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL("https://www.cubesite.example", html, "text/html", "UTF-8", null);
    }

    private class HomeWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Each finished page is shown from the top and made visible again after an error hid
            // it.
            view.scrollTo(0, 0);
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the view goes back to the previous page and stays hidden until a
            // later page finishes.
            view.stopLoading();
            view.goBack();
            view.setVisibility(View.INVISIBLE);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL, and false lets it load; each
            // branch below picks one.
            boolean override = true;
            if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url,
                            Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        view.stopLoading();

                        PackageManager packageManager = getPackageManager();
                        if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            startActivity(intent);
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else if (url.startsWith("custom:///gotoqube")||url.startsWith("custom:///gotoprofile")) {
                return openPage(url, 1);
            } else if (url.equals("https://www.cubesite.example/")||url.equals("http://www.cubesite.example/")) {
                // The bare site root is opened in an outside app instead of the WebView.
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse(url));
                startActivity(webIntent);
                override = true;

            } else if(url.contains("show=")) {
                // The show value comes from the query, or failing that from the raw text after
                // show=; openPage reads its first dash-separated piece, e.g. show=17-title
                // requests cube 17.
                Uri uri = Uri.parse(url);
                String show = uri.getQueryParameter("show");
                if(TextUtils.isEmpty(show)){
                    String[] parts = url.split("show=");
                    if (parts.length > 1) {
                        show = parts[1];
                    }
                }
                if (!TextUtils.isEmpty(show)) {
                    return openPage(show, 0);
                } else {
                    return true;
                }
            } else {
                Uri uri = Uri.parse(url);

                // A link with no path, or a bare /p, names no cube to look up; the web view loads it.
                List<String> segments = uri.getPathSegments();
                if (segments.isEmpty() || (segments.size() == 1 && "p".equals(segments.get(0)))) {
                    return false;
                }
                // For other links the first path segment is the slug: /p/my-cube takes my-cube
                // from the second segment, /my-cube takes it directly, and /help links are
                // blocked.
                String cubeSlug = uri.getPathSegments().get(0);
                if ("p".equals(cubeSlug)) {
                    cubeSlug = uri.getPathSegments().get(1);
                    MyIntentService.startGetCubeBySlugNoToken(HomeActivity.this, cubeSlug);
                } else if ("help".equals(cubeSlug)) {
                    return true;
                } else {
                    MyIntentService.startGetCubeBySlugNoToken(HomeActivity.this, cubeSlug);
                }
                // After the cube request starts, the WebView also loads the URL itself.
                override = false;
            }

            return override;
        }

        /**
         * Splits on dashes and parses the piece at position as a cube id; a non-number blocks the
         * URL with no request, while a number starts a cube request and lets the WebView load the
         * URL.
         */
        private boolean openPage(String url, int position) {
            String[] splitted = url.split("-");
            int cubeId = 0;
            try {
                cubeId = Integer.parseInt(splitted[position]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return true;
            }
            MyIntentService.startGetCube(HomeActivity.this, cubeId);

            return false;
        }
    }

    @Override
    public void onRegister(User user ){
        // The registration reply returns as a REGISTER broadcast, handled in the receiver.
        showProgress();
        MyIntentService.startRegister(this, user);
    }


    private void handleSignInResult(GoogleSignInResult result) {
        // A failed or canceled sign-in, or a missing account, does nothing.
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                showProgress();


                User newUser = new User();
                newUser.uid = acct.getId();
                newUser.name = acct.getDisplayName();
                newUser.email = acct.getEmail();

                newUser.locale = FileUtils.getAppLanguage(this);
                if (acct.getPhotoUrl() != null) {
                    // Only the path part of the photo URL is kept, not its scheme or host.
                    newUser.image = acct.getPhotoUrl().getPath();
                }

                SharedPreferences preferences = getSharedPreferences("MyApp_Settings", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();


                // Marks the session as a Google login in the same preferences file that holds
                // auth_token.
                editor.putBoolean("is_google_login", true);
                editor.apply();
                MyIntentService.loginUserFacebook(this, newUser);

            }
        }
    }

    /**
     * Needed because enableAutoManage takes this activity as its failure listener; connection
     * failures get no handling here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
}
