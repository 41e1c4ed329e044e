/*
 * Tests HomeActivity against a reset BackendServer; each test gets a freshly set-up activity,
 * paused again afterwards. The helpers open a dialog by clicking a button and fetch its
 * AlertDialog from the DialogFragment with the given tag, type into fields, fire focus loss, read
 * the result message, and press the positive button then run the started services so the backend's
 * answer is on screen. Tests cover forwarding with a stored token, live form checks, login,
 * password recovery, Google sign-in and the terms link.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void start() throws Exception {
        BackendServer.startForTests().reset();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    @After
    public void stop() {
        controller.pause();
    }

    /**
     * The settings checked here live in the private "MyApp_Settings" preferences, shared by every
     * activity in the same test.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
    }

    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Idling the main looper attaches the dialog fragment before findFragmentByTag looks for it;
     * the cast expects a framework AlertDialog.
     */
    private AlertDialog click(int buttonId, String tag) {
        home.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Calls the field's focus listener with hasFocus false, as if focus had moved away; the email
     * and password checks below only show after this.
     */
    private static void leave(AlertDialog dialog, int id) {
        View field = dialog.findViewById(id);
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    /**
     * Gives "" while the result view is not VISIBLE, so a hidden earlier message counts as no
     * message.
     */
    private static String message(AlertDialog dialog) {
        TextView result = dialog.findViewById(R.id.result);
        return result.getVisibility() == View.VISIBLE ? result.getText().toString() : "";
    }

    private static void submit(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runStartedServices();
    }

    @Test
    public void startShowsLandingButtonsOrForwardsWithStoredToken() throws Exception {
        // All four landing buttons are expected to carry text.
        for (int id : new int[]{R.id.createAccount, R.id.loginMail, R.id.loginGoogle, R.id.close}) {
            assertTrue(((TextView) home.findViewById(id)).getText().length() > 0);
        }
        prefs().edit().putString("auth_token", "token").commit();
        // With an auth_token stored, create() alone is enough: the new activity is expected to
        // finish at once, open MainCubesActivity and start the GET_GRID service.
        Activity forwarding = Robolectric.buildActivity(HomeActivity.class).create().get();
        assertTrue(forwarding.isFinishing());
        Intent grid = nextActivity();
        assertEquals(MainCubesActivity.class.getName(), grid.getComponent().getClassName());
        assertEquals("com.tortedex.beqbe.services.action.GET_GRID",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void registerValidatesLiveThenShowsBackendAnswer() throws Exception {
        // The loginMail button opens the registration form under the tag "login"; each field is
        // checked as it changes or loses focus.
        AlertDialog form = click(R.id.loginMail, "login");
        type(form, R.id.username, "D");
        // Typing then blanking the name shows the empty-name error, so a name of one space counts
        // as empty.
        type(form, R.id.username, " ");
        assertEquals(home.getString(R.string.error_campo_nombre_vacio), message(form));
        type(form, R.id.username, "Dora");
        type(form, R.id.userEmail, "ana@");
        leave(form, R.id.userEmail);
        assertEquals(home.getString(R.string.invalid_email), message(form));
        type(form, R.id.userEmail, "ana@example.com");
        // "short" has five characters and is expected to be rejected once the field is left.
        type(form, R.id.password, "short");
        leave(form, R.id.password);
        assertEquals(home.getString(R.string.contrasena_no_segura_ocho), message(form));
        type(form, R.id.password, "secret12");
        type(form, R.id.passwordRepeat, "secret13");
        assertEquals(home.getString(R.string.contrasena_no_igual), message(form));
        type(form, R.id.passwordRepeat, "secret12");
        CheckBox terms = form.findViewById(R.id.condicionesCheck);
        // Checking and then unchecking the terms shows the terms message and disables the positive
        // button; ticking again clears the message.
        terms.setChecked(true);
        terms.setChecked(false);
        assertEquals(home.getString(R.string.aceptar_condiciones), message(form));
        assertFalse(form.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        terms.setChecked(true);
        assertEquals("", message(form));

        // The backend's POST users answers 409 email_taken for an address it already has, shown as
        // the existing-user error.
        submit(form);
        assertEquals(home.getString(R.string.error_usuario_existente), message(form));

        // With a new address the backend creates an unconfirmed user and answers 200 with error
        // confirm_email, and the "confirmation" fragment is expected; "secret12" meets the
        // backend's rules of six or more characters equal to the confirmation, with terms
        // accepted.
        type(form, R.id.userEmail, "dora@example.com");
        submit(form);
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("confirmation"));
    }

    @Test
    public void loginShowsErrorForWrongPasswordThenOpensGrid() throws Exception {
        // createAccount is the button that opens the login dialog, under the same "login" tag.
        AlertDialog login = click(R.id.createAccount, "login");
        type(login, R.id.username, "ana@example.com");
        // A password of one space counts as empty.
        type(login, R.id.password, " ");
        submit(login);
        assertEquals(home.getString(R.string.error_campos_vacios), message(login));
        // A wrong password makes POST users/sign_in answer 401 invalid_credentials, shown as the
        // access error.
        type(login, R.id.password, "wrong");
        submit(login);
        assertEquals(home.getString(R.string.error_acceso), message(login));

        type(login, R.id.password, "secret1");
        // After a pause and resume the positive button must still be enabled so the same dialog
        // can submit.
        controller.pause().resume();
        assertTrue(login.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // On success the backend returns the user with a token, which is expected in the
        // preferences, and the screen moves to MainCubesActivity and finishes.
        submit(login);
        assertNotNull(prefs().getString("auth_token", null));
        assertEquals(MainCubesActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * Opens the forgot-password dialog from the login dialog; that one is an androidx.appcompat
     * AlertDialog, so it needs its own cast.
     */
    private void recover(String email) throws Exception {
        AlertDialog login = click(R.id.createAccount, "login");
        login.findViewById(R.id.forgotPassTxt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog forgot = (androidx.appcompat.app.AlertDialog)
                ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("forgot")).getDialog();
        ((EditText) forgot.findViewById(R.id.username)).setText(email);
        forgot.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runStartedServices();
    }

    @Test
    public void forgotPasswordToastsTheAnswer() throws Exception {
        // POST users/password answers 200 for a known address and 401 unknown_email for an unknown
        // one, and each gives its own toast.
        recover("ana@example.com");
        assertEquals(home.getString(R.string.email_pass_recovery_sended), ShadowToast.getTextOfLatestToast());
        recover("nadie@example.com");
        assertEquals(home.getString(R.string.user_no_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleButtonSignsInAndLogsInThroughSocialLogin() throws Exception {
        home.findViewById(R.id.loginGoogle).performClick();
        // The Google button starts the sign-in hub for a result with request code 9001.
        ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // An account built from JSON is handed back as the activity result in the
        // "googleSignInAccount" extra.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"gina@gmail.com\","
                + "\"displayName\":\"Gina\",\"expirationTime\":\"4102444800\",\"obfuscatedIdentifier\":\"g\",\"grantedScopes\":[\"email\"]}");
        shadowOf(home).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        // The backend's social_sign_in finds the user by uid or e-mail or creates one, and answers
        // with a token; the test expects that token stored, the Google flag set and the grid
        // opened.
        Host.runStartedServices();
        assertTrue(prefs().getBoolean("is_google_login", false));
        assertNotNull(prefs().getString("auth_token", null));
        assertEquals(MainCubesActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void termsLinkOpensTheTermsCube() throws Exception {
        AlertDialog form = click(R.id.loginMail, "login");
        // The terms link is resolved through the backend and opens CubeActivityWebView with the
        // cube whose slug is terminos-de-uso.
        form.findViewById(R.id.txtConditions).performClick();
        Host.runStartedServices();
        Intent page = nextActivity();
        assertEquals(CubeActivityWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("terminos-de-uso", ((Cube) page.getSerializableExtra("com.tortedex.beqbe.CUBE")).slug);

        // webView is a private field read by reflection; false from shouldOverrideUrlLoading lets
        // the WebView load the URL itself, which is expected for a foreign host and for /p with no
        // slug.
        WebView web = ReflectionHelpers.getField(home, "webView");
        for (String noSlug : new String[]{"https://otro.example", "https://www.cubesite.example/p"}) {
            assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, noSlug));
        }
    }
}
