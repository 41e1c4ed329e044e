/*
 * Robolectric tests of browsing, run against a stub backend that is reset before each test, with
 * the app's stores forgotten and the content language cleared. Logged-in tests sign in through
 * MyIntentService. They then flush the services the screens started with Host.runStartedServices
 * and advance the main looper by 500 ms, so replies and posted work reach the views. Checks read
 * text and visibility from the view tree, or take the next started activity's intent from the
 * Robolectric shadow. Expected names and ids such as "Travel", "Cooking" or cube 202 are what the
 * stub backend answers.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.GridController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.CubesGrid;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.GridPositions;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.ContentTypes;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.CategoriesActivity;
import com.tortedex.beqbe.views.ConversationsActivity;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.EditProfileActivity;
import com.tortedex.beqbe.views.HomeActivity;
import com.tortedex.beqbe.views.MainCubesActivity;
import com.tortedex.beqbe.views.ProfileActivityMain;
import com.tortedex.beqbe.views.SearchActivity;
import com.tortedex.beqbe.views.SelectLanguageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import stub.backend.BackendServer;

/** Browsing: the home grid, bottom navigation and toolbar, categories, the joystick and the content language. */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {
    /**
     * The application context, used for files, preferences and intents.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests().reset();
        app = RuntimeEnvironment.getApplication();
        // CONTENT_LANGUAGE is a static field, so it is reset both before and after each test.
        // Otherwise a language chosen in one test would carry over into the next.
        ContentTypes.CONTENT_LANGUAGE = "";
        Host.forgetStores();
    }

    @After
    public void defaultLanguage() {
        ContentTypes.CONTENT_LANGUAGE = "";
    }

    /**
     * Logs in through the real service path and runs it at once, so later screens see a session.
     */
    private void logIn() throws Exception {
        MyIntentService.startLogin(app, "ana@example.com", "secret1");
        Host.runStartedServices();
    }

    private static void idle() {
        // Advances the main looper by 500 ms of simulated time, which also runs any delayed posts
        // due within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so successive calls check
     * successive starts. It fails with an exception if no activity was started.
     */
    private static Intent started(Activity a, Class<?> screen) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * setup() creates, starts and resumes the screen. Running services and idling afterwards lets
     * the backend's answers show before the test reads the views.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T a = Robolectric.buildActivity(screen, intent).setup().get();
        Host.runStartedServices();
        idle();
        return a;
    }

    @Test
    public void homeGridShowsTheCacheThenTheFreshGridAndOpensCubesAndCategories() throws Exception {
        logIn();
        // The cached grid has a highlighted cube and two rows: one empty, and one named "Antigua"
        // with one cube. Only one row is expected on screen, so the empty row is not drawn.
        Grid cached = new Grid();
        cached.getHighlightCube().id = 7;
        cached.getHighlightCube().name = "En caché";
        cached.getRows().add(new Grid.Row());
        Grid.Row old = new Grid.Row();
        old.getCategory().name = "Antigua";
        old.getCubes().add(new CubeGrid());
        cached.getRows().add(old);
        // The cache file is written before the screen is built, so the screen can show it first.
        GridController.getInstance().saveGrid(cached, new File(app.getFilesDir(), "grid_cache.json"));

        // Built without open(), so services have not run yet and only the cached content is
        // visible.
        MainCubesActivity a = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        idle();
        RecyclerView rows = a.findViewById(R.id.categories);
        assertEquals("En caché", text(a, R.id.main_cube_title));
        assertEquals(1, rows.getChildCount());
        assertEquals("Antigua", text(rows.getChildAt(0), R.id.title));

        // Running the services delivers the fresh grid, which replaces the cached highlight and
        // rows.
        Host.runStartedServices();
        idle();
        assertEquals("Tarta de queso", text(a, R.id.main_cube_title));
        assertEquals(2, rows.getChildCount());
        assertEquals("Travel", text(rows.getChildAt(0), R.id.title));
        assertEquals("Cooking", text(rows.getChildAt(1), R.id.title));
        RecyclerView strip = rows.getChildAt(0).findViewById(R.id.cubes);
        assertEquals("Ruta por los Picos", text(strip.getChildAt(0), R.id.title));

        // A tap on the first cube's picture opens cube 202, and the second row's "more" opens
        // category 2.
        strip.getChildAt(0).findViewById(R.id.foreground_image).performClick();
        assertEquals(202, started(a, CubeActivityWebView.class).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
        rows.getChildAt(1).findViewById(R.id.more).performClick();
        Category category = (Category) started(a, CategoriesActivity.class).getSerializableExtra("com.tortedex.beqbe.CATEGORY");
        assertEquals(2, category.id);
    }

    @Test
    public void loggedOutUserIsSentToTheStartScreen() {
        MainCubesActivity a = Robolectric.buildActivity(MainCubesActivity.class).setup().get();
        started(a, HomeActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void bottomNavigationAndToolbarOpenTheirScreens() throws Exception {
        // Logged out, the profile and compose items show the "log in" dialog and start nothing.
        // Home still opens the grid.
        CategoriesActivity loggedOut = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        for (int item : new int[]{R.id.navigation_profile, R.id.navigation_compose}) {
            click(loggedOut, item);
            DialogFragment notice = (DialogFragment) loggedOut.getSupportFragmentManager().findFragmentByTag("log in");
            notice.dismiss();
            idle();
            // Null means no activity was started after the dialog.
            assertEquals(null, shadowOf(loggedOut).getNextStartedActivity());
        }
        click(loggedOut, R.id.navigation_home);
        started(loggedOut, MainCubesActivity.class);

        logIn();
        MainCubesActivity a = open(MainCubesActivity.class, new Intent(app, MainCubesActivity.class));
        click(a, R.id.navigation_search);
        started(a, SearchActivity.class);
        click(a, R.id.navigation_profile);
        assertTrue(started(a, ProfileActivityMain.class).getBooleanExtra("com.tortedex.beqbe.IS_MINE", false));
        // The toolbar's right icon also opens the profile.
        click(a, R.id.right_icon);
        started(a, ProfileActivityMain.class);

        click(a, R.id.navigation_categories);
        RecyclerView sheet = a.findViewById(R.id.main_categories).findViewById(R.id.categories);
        // The categories sheet shows three entries, and the second, "Cooking", opens category id
        // 2.
        assertEquals(3, sheet.getChildCount());
        assertEquals("Cooking", ((TextView) sheet.getChildAt(1)).getText().toString());
        sheet.getChildAt(1).performClick();
        assertEquals(2, ((Category) started(a, CategoriesActivity.class).getSerializableExtra("com.tortedex.beqbe.CATEGORY")).id);
    }

    @Test
    public void categoryScreenMovesDownToAChildAndBackUp() throws Exception {
        logIn();
        // Category 1 is read from CategoryStore after login and passed as the serialized extra.
        Intent intent = new Intent(app, CategoriesActivity.class).putExtra("com.tortedex.beqbe.CATEGORY", CategoryStore.getInstance(app).getCategory(1));
        CategoriesActivity a = open(CategoriesActivity.class, intent);
        RecyclerView children = a.findViewById(R.id.category_header).findViewById(R.id.categories);
        RecyclerView cubes = a.findViewById(R.id.cubes);
        assertEquals("Travel", text(a, R.id.name));
        // A top-level category hides its parent label.
        assertEquals(View.GONE, a.findViewById(R.id.parent).getVisibility());
        assertEquals(2, children.getChildCount());
        // The cubes grid uses three columns and holds the category's two cubes.
        assertEquals(3, ((GridLayoutManager) cubes.getLayoutManager()).getSpanCount());
        assertEquals(2, cubes.getChildCount());

        // Opening the second child triggers a new request. After it runs, the screen shows
        // "Mountains" with "Travel" as the parent and one cube.
        children.getChildAt(1).performClick();
        Host.runStartedServices();
        idle();
        assertEquals("Mountains", text(a, R.id.name));
        assertEquals("Travel", text(a, R.id.parent));
        assertEquals(1, cubes.getChildCount());
        assertEquals("Ruta por los Picos", text(cubes.getChildAt(0), R.id.title));

        // Tapping the parent label goes back up to "Travel" and its two cubes.
        click(a, R.id.parent);
        Host.runStartedServices();
        idle();
        assertEquals("Travel", text(a, R.id.name));
        assertEquals(2, cubes.getChildCount());

        click(a, R.id.left_icon);
        // The left icon returns home with FLAG_ACTIVITY_CLEAR_TOP set and finishes this screen.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started(a, MainCubesActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(a.isFinishing());
    }

    /**
     * Sends a single-pointer event at x, y in the view's coordinates, with the down time equal to
     * the event time.
     */
    private static void touch(View v, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void joystickTogglesShowsUnreadCountsAndOpensScreens() throws Exception {
        logIn();
        MainCubesActivity a = open(MainCubesActivity.class, new Intent(app, MainCubesActivity.class));
        View joystick = a.findViewById(R.id.relParentCube);
        View closed = joystick.findViewById(R.id.closed_joystick);
        View open = joystick.findViewById(R.id.open_joystick);
        assertEquals(View.GONE, open.getVisibility());
        // While closed, the joystick shows one external badge reading 2. Once opened, that badge
        // hides and the alerts and messages badges read 1 each.
        assertEquals("2", text(joystick, R.id.external_badge));

        // A down and an up at the same point count as a tap that opens the joystick.
        touch(closed, MotionEvent.ACTION_DOWN, 10, 10);
        touch(closed, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, open.getVisibility());
        assertEquals("1", text(joystick, R.id.alerts_badge));
        assertEquals("1", text(joystick, R.id.messages_badge));
        assertEquals(View.GONE, joystick.findViewById(R.id.external_badge).getVisibility());
        click(a, R.id.btn_close);
        assertEquals(View.GONE, open.getVisibility());

        // A click opens it as well, and then each button starts its own screen.
        closed.performClick();
        idle();
        Object[][] buttons = {{R.id.btn_search, SearchActivity.class}, {R.id.btn_profile, ProfileActivityMain.class},
                {R.id.btn_alerts, AlertsActivity.class}, {R.id.btn_msgs, ConversationsActivity.class}};
        for (Object[] b : buttons) {
            click(a, (Integer) b[0]);
            started(a, (Class<?>) b[1]);
        }
        // The back button finishes the home screen.
        click(a, R.id.btn_back);
        assertTrue(a.isFinishing());
    }

    @Test
    public void joystickFollowingTheFingerIsADragNotATap() {
        CategoriesActivity a = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        View closed = a.findViewById(R.id.closed_joystick);
        touch(closed, MotionEvent.ACTION_DOWN, 10, 10);
        for (int action : new int[]{MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            MotionEvent moved = MotionEvent.obtain(t, t, action, 300, 300, 0);
            moved.offsetLocation(-290, -290); // the view moved with the finger, which stays at 10, 10 in it
            closed.dispatchTouchEvent(moved);
        }
        // The finger moved 290 px on screen, so the gesture is expected to count as a drag and the
        // joystick stays closed.
        assertEquals(View.GONE, a.findViewById(R.id.open_joystick).getVisibility());
    }

    @Test
    public void gridsAnsweredWhileTheScreenIsAwayShowOnReturn() throws Exception {
        logIn();
        ActivityController<MainCubesActivity> home = Robolectric.buildActivity(MainCubesActivity.class).setup();
        RecyclerView rows = home.get().findViewById(R.id.categories);
        // The screen is paused and stopped before the services run, so the answer arrives while it
        // is away. After restart and resume, the grid still holds two rows.
        home.pause().stop();
        Host.runStartedServices();
        home.restart().resume();
        assertEquals(2, rows.getAdapter().getItemCount());

        Intent intent = new Intent(app, CategoriesActivity.class).putExtra("com.tortedex.beqbe.CATEGORY", CategoryStore.getInstance(app).getCategory(1));
        ActivityController<CategoriesActivity> category = Robolectric.buildActivity(CategoriesActivity.class, intent).setup();
        category.pause().stop();
        Host.runStartedServices();
        category.restart().resume();
        // Services run again after resume for anything the category screen starts on return. The
        // grid then holds two cubes.
        Host.runStartedServices();
        assertEquals(2, ((RecyclerView) category.get().findViewById(R.id.cubes)).getAdapter().getItemCount());
        // The home grid still holds its two rows after the category screen's round trip.
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    @Test
    public void joystickDragStaysWithinTheStoredBoundsAndIsRestored() {
        ActivityController<CategoriesActivity> c = Robolectric.buildActivity(CategoriesActivity.class).setup();
        idle();
        View closed = c.get().findViewById(R.id.closed_joystick);
        touch(closed, MotionEvent.ACTION_DOWN, 10, 10);
        // A huge move pushes the joystick past any limit. The margins are expected to end at the
        // max_left and min_top values stored in JOYSTICK_POS, with 0 used if a key is missing.
        touch(closed, MotionEvent.ACTION_MOVE, 100000, -100000);
        touch(closed, MotionEvent.ACTION_UP, 100000, -100000);
        SharedPreferences bounds = app.getSharedPreferences("JOYSTICK_POS", Context.MODE_PRIVATE);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) c.get().findViewById(R.id.buttons_parent_rel).getLayoutParams();
        assertEquals(bounds.getInt("max_left", 0), p.leftMargin);
        assertEquals(bounds.getInt("min_top", 0), p.topMargin);
        assertEquals(View.GONE, c.get().findViewById(R.id.open_joystick).getVisibility());

        // Pausing saves the position, and a new screen is expected to start with the same margins.
        c.pause();
        CategoriesActivity b = Robolectric.buildActivity(CategoriesActivity.class).setup().get();
        p = (FrameLayout.LayoutParams) b.findViewById(R.id.buttons_parent_rel).getLayoutParams();
        assertEquals(bounds.getInt("max_left", 0), p.leftMargin);
        assertEquals(bounds.getInt("min_top", 0), p.topMargin);
    }

    @Test
    public void contentLanguageDropsTheCachesAndReloadsInThatLanguage() throws Exception {
        logIn();
        File grid = new File(app.getFilesDir(), "grid_cache.json");
        // An empty grid cache file is created so the test can check that a language change deletes
        // it.
        assertTrue(grid.createNewFile());
        int[] choices = {R.id.language_select_spanish, R.id.language_select_english};
        String[] names = {"Viajes", "Travel"};
        EditProfileActivity profile = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        for (int i = 0; i < choices.length; i++) {
            click(profile, R.id.idiomaTxt);
            SelectLanguageActivity s = Robolectric.buildActivity(SelectLanguageActivity.class, started(profile, SelectLanguageActivity.class)).setup().get();
            click(s, choices[i]);
            // Each choice deletes both the grid cache and categories.json before the home screen
            // reopens.
            assertFalse(grid.exists());
            assertFalse(new File(app.getFilesDir(), "categories.json").exists());
            assertTrue(s.isFinishing());
            // Home is opened with the intent the language screen started, and its first row shows
            // the category name in the chosen language.
            MainCubesActivity a = open(MainCubesActivity.class, started(s, MainCubesActivity.class));
            assertEquals(names[i], text(((RecyclerView) a.findViewById(R.id.categories)).getChildAt(0), R.id.title));
            click(a, R.id.navigation_categories);
            RecyclerView sheet = a.findViewById(R.id.main_categories).findViewById(R.id.categories);
            assertEquals(names[i], ((TextView) sheet.getChildAt(0)).getText().toString());
            // The reload writes a new grid cache.
            assertTrue(grid.exists());
        }
    }

    @Test
    public void boardFromAnEmptyServerListIsStillFilled() {
        CubesGrid board = new CubesGrid();
        new GridPositions(app, board, new CubesGrid()).addGridFromserver();
        // Even from an empty server list, the board is expected to hold 441 entries.
        assertEquals(441, board.size());
    }
}
