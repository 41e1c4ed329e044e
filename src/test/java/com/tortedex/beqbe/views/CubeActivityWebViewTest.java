/*
 * Drives CubeActivityWebView under Robolectric against the local BackendServer, which each test
 * resets to its seed data before any page is built. A page is opened with a local copy of a cube,
 * and then the app's started services run so the screen can be checked against the backend's data.
 * Links are exercised by calling the WebView's client directly, and the page's script calls by
 * calling the bridge object registered as "ok". Started activities are read one at a time from the
 * application's queue.
 */
package com.tortedex.beqbe.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.services.MyIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CubeActivityWebViewTest {
    /**
     * Kept so tests can read and change the backend's tables directly, as the library and comment
     * checks do.
     */
    private BackendServer server;

    @Before
    public void backend() throws Exception {
        server = BackendServer.startForTests();
        // startForTests creates the server only once per JVM, so this reset is what gives each
        // test the seed data again: it reloads seed.json and forgets uploaded files.
        server.reset();
        // Registers Facebook's init provider under the app's authority before any activity is
        // built.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.tortedex.beqbe.creditagricolenx.FacebookInitProvider");
    }

    /**
     * Runs the login service and then the started services, so the login has gone through the
     * backend before this returns; pages opened afterwards in the same test act as logged in, as
     * the tests below expect.
     */
    private static void login(String email, String password) throws Exception {
        MyIntentService.startLogin(RuntimeEnvironment.getApplication(), email, password);
        Host.runStartedServices();
    }

    /**
     * The activity gets both the id and a Cube holding one text ingredient; the assertion checks
     * that this local copy is shown first, and only then do the started services run, after which
     * the tests find the backend's version of the cube instead, e.g. open(202) first shows "Texto
     * local" and then the seeded cube 202.
     */
    private static CubeActivityWebView open(int id) throws Exception {
        Cube cube = new Cube();
        cube.id = id;
        cube.name = "Copia local";
        Ingredient text = new Ingredient();
        text.kind = "text";
        text.text = "<p>Texto local</p>";
        cube.ingredients.add(text);
        CubeActivityWebView page = Robolectric.buildActivity(CubeActivityWebView.class, new Intent()
                .putExtra("com.tortedex.beqbe.CUBE_ID", id).putExtra("com.tortedex.beqbe.CUBE", cube)).setup().get();
        assertTrue(html(page).contains("Texto local"));
        Host.runStartedServices();
        return page;
    }

    /**
     * Gives the data of the last loadDataWithBaseURL call on web_view, so it reflects the latest
     * render only.
     */
    private static String html(CubeActivityWebView page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * getNextStartedActivity takes intents off a shared queue in start order and gives null once
     * it is empty, so each call consumes one intent and the tests read them in the order the
     * actions happened.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Calls shouldOverrideUrlLoading as the WebView would for a clicked link, runs the started
     * services so any backend lookup the link causes is done, and returns the next started intent
     * or null.
     */
    private static Intent follow(CubeActivityWebView page, String url) throws Exception {
        WebView web = page.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.shouldOverrideUrlLoading(web, url);
        Host.runStartedServices();
        return nextActivity();
    }

    @Test
    public void rendersFreshCubeAndFollowsAuthorAndInPageLinks() throws Exception {
        CubeActivityWebView page = open(202);
        // Title and date come from the backend after open's service run, not from the local copy
        // named "Copia local".
        assertEquals("Ruta por los Picos", ((TextView) page.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals("02/06/2024", ((TextView) page.findViewById(R.id.cube_title_date)).getText().toString());
        assertTrue(html(page).contains("De Poncebos a Bulnes."));

        // The avatar click is expected to open the author's profile, user 2 in the seed data.
        page.findViewById(R.id.user_avatar).performClick();
        Intent author = nextActivity();
        assertEquals(OtherProfileActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(2, author.getIntExtra("com.tortedex.beqbe.USER_ID", 0));

        assertEquals(203, follow(page, "custom:///gotoqube-203").getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
        assertEquals(1, follow(page, "custom:///gotoprofile-1").getIntExtra("com.tortedex.beqbe.USER_ID", 0));
        assertEquals(CategoriesActivity.class.getName(), follow(page, "custom:///category-1").getComponent().getClassName());
        assertEquals("ruta+a+pie", follow(page, "custom:///etiqueta-ruta a pie").getStringExtra("com.tortedex.beqbe.STRING_TO_SEARCH"));
        // Links on the site's own host are expected to open in the app: a cube slug as a Cube
        // extra carrying that slug, and a /p/ path as that user's profile, here user 1.
        assertEquals("tarta-de-queso", ((Cube) follow(page, "https://www.cubesite.example/tarta-de-queso")
                .getSerializableExtra("com.tortedex.beqbe.CUBE")).slug);
        assertEquals(1, follow(page, "https://www.cubesite.example/p/ana").getIntExtra("com.tortedex.beqbe.USER_ID", 0));
        assertTrue(page.isFinishing());
    }

    @Test
    public void linksWithoutSlugOrAppDoNothing() throws Exception {
        CubeActivityWebView page = open(202);
        // With checkActivities on, starting an intent that resolves to no activity throws in
        // Robolectric instead of being queued; the site root and /p carry no slug and sinapp: has
        // no app, and all three are expected to start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (String url : new String[]{"https://www.cubesite.example/", "https://www.cubesite.example/p", "sinapp:abrir"}) {
            assertNull(follow(page, url));
        }
    }

    /**
     * btn_left is clicked only once open_joystick is visible; if it is not, closed_joystick is
     * clicked and the main looper idled so the work that click posts has run first.
     */
    private static void leftButton(CubeActivityWebView page) {
        if (page.findViewById(R.id.open_joystick).getVisibility() != View.VISIBLE) {
            page.findViewById(R.id.closed_joystick).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        page.findViewById(R.id.btn_left).performClick();
    }

    @Test
    public void leftButtonSavesRemovesOrEdits() throws Exception {
        CubeActivityWebView loggedOut = open(202);
        leftButton(loggedOut);
        // Idling lets the fragment transaction commit; logged out, the left button is expected to
        // show the "log in" dialog fragment instead of saving.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loggedOut.getSupportFragmentManager().findFragmentByTag("log in"));

        login("ana@example.com", "secret1");
        CubeActivityWebView page = open(202);
        // Logged in, the first press saves cube 202, adding a library row with qube_id 202, and
        // the second press removes that row again.
        leftButton(page);
        Host.runStartedServices();
        assertEquals(page.getString(R.string.exito_guardar_cubo), ShadowToast.getTextOfLatestToast());
        assertNotNull(server.find("library", "qube_id", 202));
        leftButton(page);
        Host.runStartedServices();
        assertEquals(page.getString(R.string.exito_borrar_de_libreria), ShadowToast.getTextOfLatestToast());
        assertNull(server.find("library", "qube_id", 202));

        // For cube 201 the same button is expected to open EditCubeActivity instead of saving.
        leftButton(open(201));
        assertEquals(EditCubeActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aSaveOrRemovalTheBackendRejectsShowsTheError() throws Exception {
        login("ana@example.com", "secret1");
        CubeActivityWebView page = open(202);
        // saved meanwhile from another device
        server.table("library").add(com.google.gson.JsonParser.parseString("{id: 702, user_id: 1, qube_id: 202, box_id: 401}"));
        leftButton(page);
        Host.runStartedServices();
        assertEquals(page.getString(R.string.error_guardar_cubo), ShadowToast.getTextOfLatestToast());
        // and removed there again
        server.table("library").remove(server.find("library", "id", 702));
        leftButton(page);
        Host.runStartedServices();
        assertEquals(page.getString(R.string.error_guardar_cubo), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the object the page registered with addJavascriptInterface under "ok", the one its
     * script calls as ok.showLoginDialog() or ok.sendCommentToServer(...).
     */
    private static CubeActivityWebView.JsBridge bridge(CubeActivityWebView page) {
        return (CubeActivityWebView.JsBridge) shadowOf((WebView) page.findViewById(R.id.web_view)).getJavascriptInterface("ok");
    }

    @Test
    public void commentsAreListedAndTheSendLinkPostsOrAsksToLogIn() throws Exception {
        CubeActivityWebView loggedOut = open(202);
        String page1 = html(loggedOut);
        // The backend sends the newest ten comments plus the total as comments_count; the page
        // shows that total in brackets and each comment with a gotoprofile link to its author.
        assertTrue(page1.contains("ic_comments_off.png\"/><span>(1)</span>"));
        assertTrue(page1.contains("<a href=\"custom:///gotoprofile-2\">Bruno</a></small><br>Bulnes merece la subida.<br>"));
        assertTrue(page1.contains("<textarea id=\"user-com\"") && page1.contains("class=\"send-comment\""));
        assertTrue(page1.contains("ok.showLoginDialog();") && !page1.contains("ok.sendCommentToServer("));
        bridge(loggedOut).showLoginDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(loggedOut.getSupportFragmentManager().findFragmentByTag("log in"));

        login("ana@example.com", "secret1");
        CubeActivityWebView page = open(202);
        assertTrue(html(page).contains("ok.sendCommentToServer($('#user-com').val());"));
        bridge(page).sendCommentToServer("¡Qué <b>vistas</b>!");
        WebView web = page.findViewById(R.id.web_view);
        // The send completes after the call returns, so the loop polls up to 200 times with 25 ms
        // sleeps, about 5 seconds, idling the main looper each round, and stops once the WebView
        // has loaded the addMessageTolist script URL.
        for (int i = 0; i < 200 && !"javascript:addMessageTolist()".equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("javascript:addMessageTolist()", shadowOf(web).getLastLoadedUrl());
        // The backend stores the text exactly as sent, tags included, under the sender's id, here
        // user 1.
        assertEquals(1, server.find("comments", "text", "¡Qué <b>vistas</b>!").get("user_id").getAsInt());

        String page2 = html(open(202));
        assertTrue(page2.contains("ic_comments_off.png\"/><span>(2)</span>"));
        // The reopened page shows the same text escaped, so the markup appears as text rather than
        // being rendered.
        assertTrue(page2.contains("<a href=\"custom:///gotoprofile-1\">Ana</a></small><br>¡Qué &lt;b&gt;vistas&lt;/b&gt;!<br>"));
        // The backend orders comments newest first by date, so the new comment comes before the
        // seeded one.
        assertTrue(page2.indexOf("vistas") < page2.indexOf("Bulnes merece"));
    }

    @Test
    public void aRejectedCommentIsReportedAndNotListed() throws Exception {
        login("ana@example.com", "secret1");
        CubeActivityWebView page = open(202);
        // A new token for user 1 means the one the app holds matches no user, so the backend
        // treats the request as anonymous and POST comments answers 401 unauthorized.
        server.find("users", "id", 1).addProperty("auth_token", "caducado");
        bridge(page).sendCommentToServer("Tarde");
        // Polls the same way as the send test, up to about 5 seconds, until any toast has been
        // shown.
        for (int i = 0; i < 200 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(page.getString(R.string.error_posting_comment), ShadowToast.getTextOfLatestToast());
        assertNotEquals("javascript:addMessageTolist()", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void repeatedResizeKeepsOneLayoutListener() throws Exception {
        CubeActivityWebView page = open(202);
        // Calling resizeWebView twice must leave the decor view's global layout listener count as
        // it was after the first call.
        bridge(page).resizeWebView();
        int once = globalLayoutListeners(page);
        bridge(page).resizeWebView();
        assertEquals(once, globalLayoutListeners(page));
    }

    private static int globalLayoutListeners(CubeActivityWebView page) {
        // Reads ViewTreeObserver's private mOnGlobalLayoutListeners by reflection and calls its
        // size(), since no public call counts these listeners.
        Object listeners = ReflectionHelpers.getField(page.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.callInstanceMethod(listeners, "size");
    }
}
