/*
 * Robolectric tests that drive the profile screens against the in-process BackendServer: the
 * own-profile hub, collections and creations grids, followers and followed lists, another user's
 * profile, the edit screen, social links, category preferences and log-out. Before each test the
 * backend is reset, the store singletons are cleared and user 1 is signed in by writing the token
 * straight into preferences. Screens are built with Robolectric, and their IntentServices only run
 * when Host.runStartedServices is called. Anything checked before that call sees cached or empty
 * data, so the place of each runStartedServices call decides what a test proves. Helpers lay out
 * RecyclerViews so rows exist, tap rows with synthetic touches and call a SwipeRefreshLayout's
 * listener directly.
 */
package com.tortedex.beqbe;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.controllers.BoxStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.views.ChoseCubeImageActivity;
import com.tortedex.beqbe.views.EditProfileActivity;
import com.tortedex.beqbe.views.HomeActivity;
import com.tortedex.beqbe.views.OtherProfileActivity;
import com.tortedex.beqbe.views.ProfileActivity2;
import com.tortedex.beqbe.views.ProfileActivityCreations;
import com.tortedex.beqbe.views.ProfileActivityFollowed;
import com.tortedex.beqbe.views.ProfileActivityFollowers;
import com.tortedex.beqbe.views.ProfileActivityMain;
import com.tortedex.beqbe.views.UserPrefsActivity;
import com.tortedex.beqbe.views.UserRedesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
    /**
     * The Robolectric application for the running test. Preferences, started activities and
     * started services are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    /**
     * Runs before each test. The backend goes first, so that the stores and screens created later
     * talk to a freshly reset server.
     */
    @Before
    public void signIn() throws Exception {
        backend = BackendServer.startForTests();
        // Restores the seed tables. Tests edit them, for example by removing a library row or
        // swapping user 1's auth_token, and reset keeps those edits out of the next test.
        backend.reset();
        // The host's part: Android creates the SDK's init provider when the process starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        // The store singletons sit in static fields that outlive one test's application. Clearing
        // them makes each store load again from the current test's files instead of keeping the
        // previous test's data in memory.
        Host.forgetStores();
        // Material's SnackbarManager is process-wide too: it starts empty, as in a new process. Left over, an
        // earlier test's snackbar stays current (the looper reset drops its timeout), and one queued behind it
        // is held only weakly, so a collection while the old one animates out loses it.
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // Signs in as user 1 with token "token-ana". failedSaveOffersRetry changes the backend's
        // copy of this token to make requests fail. apply() updates the in-memory preferences at
        // once, so screens built right after see the sign-in.
        prefs().edit().putInt("com.tortedex.beqbe.USER_ID", 1).putString("auth_token", "token-ana").apply();
    }

    /**
     * Every setting the app keeps lives in this one file, which is why the log-out test can expect
     * it to be completely empty.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume. Running the started services
     * afterwards means the screen's first fetch has finished and its results have been posted to
     * the main looper.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.runStartedServices();
        return activity;
    }

    /**
     * Drains the application's queue of started activities until it finds one for the expected
     * class, dropping any earlier intents. If the queue runs out, next is null and the assertion
     * fails with the class's simple name as its message.
     */
    private Intent nextScreen(Class<?> expected) {
        Intent next;
        do next = shadowOf(app).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(expected.getName()));
        assertNotNull(expected.getSimpleName(), next);
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Measures the grid at an exact 1080×1920 and lays it out, so it binds the rows that fit and
     * findViewByPosition returns real views. Call it again after data changes to get fresh rows.
     */
    private static RecyclerView grid(Activity a) {
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid;
    }

    /**
     * Sends ACTION_DOWN and then ACTION_UP 50 ms later at the same point, 5 px inside the row's
     * top-left corner. Item coordinates are relative to the grid, which matches dispatching to the
     * grid, and with no movement between the events the gesture counts as a tap.
     */
    private static void tap(RecyclerView grid, int position) {
        View item = grid.getLayoutManager().findViewByPosition(position);
        float x = item.getLeft() + 5, y = item.getTop() + 5;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A pull gesture ends in the layout's refresh listener. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is a private field of SwipeRefreshLayout read by reflection, so this helper
        // depends on that library field keeping its name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /**
     * The left button only becomes usable after the closed joystick is clicked open; idling the
     * main looper in between lets the opening finish. In these tests a left press toggles
     * following the shown user.
     */
    private static void joystickLeft(Activity a) {
        a.findViewById(R.id.closed_joystick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.btn_left).performClick();
    }

    /**
     * Counts the "follows" rows whose followed_id equals profileId. For example, it gives 0 for
     * 102 right after otherProfileFollowsAndUnfollowsFromTheJoystick unfollows.
     */
    private int followersOf(int profileId) {
        int n = 0;
        for (Object f : backend.table("follows")) if (((JsonObject) f).get("followed_id").getAsInt() == profileId) n++;
        return n;
    }

    @Test
    public void ownProfileOpensCollectionsBoxCreationsAndPeople() throws Exception {
        // Puts box 499 "Guardada" in the local cache, so the collections screen has something to
        // show before its fetch runs.
        BoxesNew cached = new BoxesNew();
        BoxNew old = new BoxNew();
        old.id = 499;
        old.name = "Guardada";
        cached.add(old);
        BoxStore.getInstance(app).saveBoxes(cached);

        ProfileActivityMain hub = open(ProfileActivityMain.class, new Intent(app, ProfileActivityMain.class).putExtra("com.tortedex.beqbe.IS_MINE", true));
        assertEquals("Ana", text(hub, R.id.user_name));

        hub.findViewById(R.id.collectionsRelParent).performClick();
        // Built without running services, so the single item asserted next is the cached box.
        // After the fetch the grid still holds one item, but it is the backend's "Biblioteca".
        ProfileActivity2 boxes = Robolectric.buildActivity(ProfileActivity2.class, nextScreen(ProfileActivity2.class)).setup().get();
        assertEquals(1, grid(boxes).getAdapter().getItemCount());
        Host.runStartedServices();
        RecyclerView boxGrid = grid(boxes);
        assertEquals(1, boxGrid.getAdapter().getItemCount());
        assertEquals("Biblioteca", ((TextView) boxGrid.getLayoutManager().findViewByPosition(0).findViewById(R.id.qube_title)).getText());

        // Tapping the first box is expected to open its creations with BOX_ID 401, the backend's
        // id for that box.
        tap(boxGrid, 0);
        Intent boxIntent = nextScreen(ProfileActivityCreations.class);
        assertEquals(401, boxIntent.getIntExtra("com.tortedex.beqbe.BOX_ID", 0));
        ProfileActivityCreations box = open(ProfileActivityCreations.class, boxIntent);
        assertEquals(1, grid(box).getAdapter().getItemCount());

        // With no BOX_ID and IS_MINE set, the creations screen lists all of the user's creations,
        // 2 here, rather than one box's.
        ProfileActivityCreations all = open(ProfileActivityCreations.class, new Intent(app, ProfileActivityCreations.class)
                .putExtra("com.tortedex.beqbe.IS_MINE", true));
        assertEquals(2, grid(all).getAdapter().getItemCount());

        // Deletes the box's only library entry on the server. Only the pull and the fetch it
        // starts can then bring the box screen down to 0 items.
        backend.table("library").remove(0);
        pull(box.findViewById(R.id.swiperefresh));
        Host.runStartedServices();
        assertEquals(0, grid(box).getAdapter().getItemCount());

        // The hub's followers and followed rows each start their own list screen. nextScreen fails
        // if the expected screen was not started.
        hub.findViewById(R.id.seguidoresRelParent).performClick();
        nextScreen(ProfileActivityFollowers.class);
        hub.findViewById(R.id.seguidosRelParent).performClick();
        nextScreen(ProfileActivityFollowed.class);
    }

    @Test
    public void followersAndFollowingShowCountsAndOpenAPerson() throws Exception {
        ProfileActivityFollowers followers = open(ProfileActivityFollowers.class, new Intent(app, ProfileActivityFollowers.class).putExtra("com.tortedex.beqbe.IS_MINE", true));
        // The subtitle must be the formatted string with count 1, which is the seed data's single
        // follower.
        assertEquals(app.getString(R.string.numero_seguidores, 1), text(followers, R.id.textViewSubtitle));
        RecyclerView list = grid(followers);
        assertEquals(1, list.getAdapter().getItemCount());
        // Tapping the only follower is expected to open OtherProfileActivity with USER_ID 2.
        list.getLayoutManager().findViewByPosition(0).performClick();
        assertEquals(2, nextScreen(OtherProfileActivity.class).getIntExtra("com.tortedex.beqbe.USER_ID", 0));

        ProfileActivityFollowed followed = open(ProfileActivityFollowed.class, new Intent(app, ProfileActivityFollowed.class).putExtra("com.tortedex.beqbe.IS_MINE", true));
        assertEquals(app.getString(R.string.numero_siguiendo, 1), text(followed, R.id.textViewSubtitle));
        assertEquals(1, grid(followed).getAdapter().getItemCount());
    }

    /** 25 more followers of the profile, 26 in all: two pages. */
    private void fans(int profileId) {
        // For i = 1 this adds profile 1001, owned by user 1001, and follow 2001 from 1001 to
        // profileId. Together with the follower the seed data already has, this gives a first page
        // of 20 and a second of 6.
        for (int i = 1; i <= 25; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", 1000 + i);
            p.addProperty("name", "Fan " + i);
            p.addProperty("creator_user_id", 1000 + i);
            backend.table("profiles").add(p);
            JsonObject f = new JsonObject();
            f.addProperty("id", 2000 + i);
            f.addProperty("follower_id", 1000 + i);
            f.addProperty("followed_id", profileId);
            backend.table("follows").add(f);
        }
    }

    @Test
    public void followersPagesLoadAsTheListScrolls() throws Exception {
        fans(101);
        ProfileActivityFollowers followers = open(ProfileActivityFollowers.class, new Intent(app, ProfileActivityFollowers.class).putExtra("com.tortedex.beqbe.IS_MINE", true));
        RecyclerView list = grid(followers);
        // Only the first page of 20 is loaded at first.
        assertEquals(20, list.getAdapter().getItemCount());
        // Two 5000 px scrolls reach the end of the laid-out list, which is what makes the screen
        // ask for the next page.
        list.scrollBy(0, 5000);
        list.scrollBy(0, 5000);
        Host.runStartedServices();
        assertEquals(26, list.getAdapter().getItemCount());
        // Scrolling the full list again is expected to start no service: all 26 are loaded, so no
        // further page is requested.
        list.scrollBy(0, 5000);
        list.scrollBy(0, 5000);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void followersPageAskedBeforeAPauseStillArrives() throws Exception {
        fans(102);
        // This is another user's list (USER_ID 2, profile 102), opened without IS_MINE.
        ActivityController<ProfileActivityFollowers> screen = Robolectric.buildActivity(ProfileActivityFollowers.class,
                new Intent(app, ProfileActivityFollowers.class).putExtra("com.tortedex.beqbe.USER_ID", 2)).setup();
        Host.runStartedServices();
        RecyclerView list = grid(screen.get());
        list.scrollBy(0, 5000);
        list.scrollBy(0, 5000);
        // The page request was started before the pause and runs while the screen is paused. The
        // count check after resume proves the paused screen did not lose the result.
        screen.pause();
        Host.runStartedServices();
        screen.resume();
        Host.runStartedServices();
        assertEquals(26, list.getAdapter().getItemCount());
    }

    @Test
    public void tapsAndPullsBeforeTheProfileArrivesWaitForIt() throws Exception {
        // Built without running services, so the profile has not arrived when the joystick is
        // pressed.
        OtherProfileActivity other = Robolectric.buildActivity(OtherProfileActivity.class,
                new Intent(app, OtherProfileActivity.class).putExtra("com.tortedex.beqbe.USER_ID", 2)).setup().get();
        joystickLeft(other);
        Host.runStartedServices();
        assertEquals("Bruno", text(other, R.id.user_name));
        // The early follow press must not be lost. After one service run the name is shown and
        // profile 102 has one follower.
        assertEquals(1, followersOf(102));

        // A template intent that is copied and given a class for each screen, so all of them are
        // opened as the user's own.
        Intent mine = new Intent().putExtra("com.tortedex.beqbe.IS_MINE", true);
        ProfileActivityFollowers followers = Robolectric.buildActivity(ProfileActivityFollowers.class, new Intent(mine).setClass(app, ProfileActivityFollowers.class)).setup().get();
        // The pulls, the joystick press and the save below all happen before any service runs. The
        // asserts after the single run check that each one waited for the profile instead of
        // acting on empty data.
        pull(followers.findViewById(R.id.swiperefresh));
        joystickLeft(followers);
        ProfileActivityFollowed followed = Robolectric.buildActivity(ProfileActivityFollowed.class, new Intent(mine).setClass(app, ProfileActivityFollowed.class)).setup().get();
        pull(followed.findViewById(R.id.swiperefresh));
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)).setup().get();
        edit.findViewById(R.id.saveProfile).performClick();
        Host.runStartedServices();
        assertEquals(1, grid(followers).getAdapter().getItemCount());
        assertEquals(1, grid(followed).getAdapter().getItemCount());
        assertEquals("Ana", ((EditText) edit.findViewById(R.id.nombre_usuario)).getText().toString());
        // The early save must not close the edit screen, and the loaded name must still be shown.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void collectionsFollowAndUnfollowFromTheJoystick() throws Exception {
        ActivityController<OtherProfileActivity> other = Robolectric.buildActivity(OtherProfileActivity.class,
                new Intent(app, OtherProfileActivity.class).putExtra("com.tortedex.beqbe.USER_ID", 2)).setup();
        Host.runStartedServices();
        other.get().findViewById(R.id.collectionsRelParent).performClick();
        // Pauses and stops the other profile as Android does when the collections screen covers
        // it, so only the boxes screen reacts to the joystick.
        other.pause().stop();
        ProfileActivity2 boxes = open(ProfileActivity2.class, nextScreen(ProfileActivity2.class));

        joystickLeft(boxes);
        Host.runStartedServices();
        assertEquals(app.getString(R.string.unfollowing_user), ShadowToast.getTextOfLatestToast());
        // Once the unfollow finishes, the progress dialog shown during the request must be gone.
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
        joystickLeft(boxes);
        Host.runStartedServices();
        assertEquals(app.getString(R.string.following_user), ShadowToast.getTextOfLatestToast());
        // The second left press follows again, which brings profile 102 back to one follower.
        assertEquals(1, followersOf(102));
    }

    @Test
    public void otherProfileFollowsAndUnfollowsFromTheJoystick() throws Exception {
        OtherProfileActivity other = open(OtherProfileActivity.class, new Intent(app, OtherProfileActivity.class).putExtra("com.tortedex.beqbe.USER_ID", 2));
        assertEquals("Bruno", text(other, R.id.user_name));

        joystickLeft(other);
        Host.runStartedServices();
        assertEquals(app.getString(R.string.unfollowing_user), ShadowToast.getTextOfLatestToast());
        assertEquals(0, followersOf(102));
        joystickLeft(other);
        Host.runStartedServices();
        assertEquals(app.getString(R.string.following_user), ShadowToast.getTextOfLatestToast());
        assertEquals(1, followersOf(102));

        other.findViewById(R.id.seguidoresRelParent).performClick();
        // The default passed is true, so this only passes if the followers intent explicitly
        // carries IS_MINE as false.
        assertFalse(nextScreen(ProfileActivityFollowers.class).getBooleanExtra("com.tortedex.beqbe.IS_MINE", true));
        other.findViewById(R.id.seguidosRelParent).performClick();
        nextScreen(ProfileActivityFollowed.class);
        other.findViewById(R.id.collectionsRelParent).performClick();
        nextScreen(ProfileActivity2.class);
    }

    private static void pick(FragmentActivity a, String tag, int item) {
        // Runs the pending transaction, so the picker DialogFragment shown by the click is
        // attached and can be found by its tag.
        a.getSupportFragmentManager().executePendingTransactions();
        ListView list = ((androidx.appcompat.app.AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
        // Clicks a list item with a null view, passing the item index as both position and id.
        list.performItemClick(null, item, item);
    }

    private JsonObject profile() {
        // Reads row 101 from the backend on every call, so each assertion sees the latest saved
        // values.
        return backend.find("profiles", "id", 101);
    }

    @Test
    public void editProfileSavesFieldsPickersAndPicture() throws Exception {
        EditProfileActivity edit = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        assertEquals("Ana", ((EditText) edit.findViewById(R.id.nombre_usuario)).getText().toString());
        ((EditText) edit.findViewById(R.id.nombre_usuario)).setText("Ana María");
        ((EditText) edit.findViewById(R.id.descripcion)).setText("Playas");
        edit.findViewById(R.id.sexo).performClick();
        // Choosing picker item 1 is expected to be saved as gender "male".
        pick(edit, "CustomPickerFragment", 1);
        edit.findViewById(R.id.pais_usuario).performClick();
        edit.getSupportFragmentManager().executePendingTransactions();
        // The country list comes up as an AlertDialog tracked by ShadowAlertDialog rather than as
        // a tagged fragment. The first country is chosen.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        String firstCountry = ((EditText) edit.findViewById(R.id.pais_usuario)).getText().toString();
        edit.findViewById(R.id.fecha_nacimiento).performClick();
        edit.getSupportFragmentManager().executePendingTransactions();
        RecyclerView years = ((DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("DatePicker")).getDialog().findViewById(R.id.yearRecycler);
        // measure(0, 0) passes unspecified specs, after which the fixed layout binds the year
        // rows.
        years.measure(0, 0);
        years.layout(0, 0, 1080, 1920);
        tap(years, 1);
        // Row 1 of the year list is expected to hold last year.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        assertEquals(String.valueOf(year), ((EditText) edit.findViewById(R.id.fecha_nacimiento)).getText().toString());

        edit.findViewById(R.id.imagePerfilBtn).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(ChoseCubeImageActivity.class.getName(), chooser.intent.getComponent().getClassName());
        File image = new File(app.getFilesDir(), "avatar.jpg");
        // Writes a few bytes to avatar.jpg. The test passes the file's path back as the chooser's
        // "image_path" result.
        try (FileOutputStream out = new FileOutputStream(image)) { out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}); }
        shadowOf(edit).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("image_path", image.getPath()));
        Host.runStartedServices();
        // The chosen picture is uploaded as soon as the result arrives, before any save, so the
        // thumbnail is checked here.
        assertFalse(profile().get("thumbnail").getAsString().isEmpty());

        edit.findViewById(R.id.saveProfile).performClick();
        Host.runStartedServices();
        assertTrue(edit.isFinishing());
        JsonObject p = profile();
        assertEquals("Ana María", p.get("name").getAsString());
        assertEquals("male", p.getAsJsonObject("personal_data").get("gender").getAsString());
        assertEquals(year, p.getAsJsonObject("personal_data").get("birthyear").getAsInt());
        // The server stores a country code. Turning it into the display name must give back the
        // text the picker showed.
        assertEquals(firstCountry, new Locale("", p.getAsJsonObject("personal_data").get("country").getAsString()).getDisplayCountry());
    }

    @Test
    public void editProfileTakesAPictureFromTheGallery() throws Exception {
        Device.signedIn();
        EditProfileActivity edit = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        edit.findViewById(R.id.imagePerfilBtn).performClick();
        // Answers the chooser with result code 1114 and no data. The screen is then expected to
        // ask for an ACTION_PICK.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, 1114, null);
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture("avatar.jpg")));
        Host.runStartedServices();
        assertFalse(profile().get("thumbnail").getAsString().isEmpty());
    }

    @Test
    public void failedSaveOffersRetry() throws Exception {
        EditProfileActivity edit = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        // The backend now holds a different token for user 1, so the save made with "token-ana"
        // fails and the screen must stay open.
        backend.find("users", "id", 1).addProperty("auth_token", "other");
        edit.findViewById(R.id.saveProfile).performClick();
        Host.runStartedServices();
        assertFalse(edit.isFinishing());
        backend.find("users", "id", 1).addProperty("auth_token", "token-ana");
        // The retry action of the snackbar shown after the failure, found by Material's view id.
        // The reset of SnackbarManager in signIn keeps an earlier test's snackbar from hiding it.
        TextView retry = edit.findViewById(com.google.android.material.R.id.snackbar_action);
        retry.performClick();
        Host.runStartedServices();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void socialLinksRemovedAreDeletedAndNewOnesAdded() throws Exception {
        EditProfileActivity edit = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        edit.findViewById(R.id.redesSociales).performClick();
        ShadowActivity.IntentForResult redesIntent = shadowOf(edit).getNextStartedActivityForResult();
        UserRedesActivity redes = Robolectric.buildActivity(UserRedesActivity.class, redesIntent.intent).setup().get();
        // The links screen opens filled with the user's existing first link.
        assertEquals("https://social.example/ana", ((EditText) redes.findViewById(R.id.url1)).getText().toString());
        ((EditText) redes.findViewById(R.id.url1)).setText("");
        ((EditText) redes.findViewById(R.id.url2)).setText("https://video.example/ana");
        redes.findViewById(R.id.saveProfile).performClick();
        Host.runStartedServices();
        // Exactly one link is left, the new one. This shows the cleared link was deleted on the
        // server and not only the new one added.
        assertEquals(1, profile().getAsJsonArray("links").size());
        assertEquals("https://video.example/ana", profile().getAsJsonArray("links").get(0).getAsJsonObject().get("url").getAsString());
    }

    @Test
    public void preferencesKeepOneCategoryAtLeastAndSurviveAFetch() throws Exception {
        // Opens preferences with category 1 as the only one selected.
        Intent intent = new Intent(app, UserPrefsActivity.class).putExtra("user_prefs", new ArrayList<>(Arrays.asList(1)));
        UserPrefsActivity prefsScreen = open(UserPrefsActivity.class, intent);
        RecyclerView list = prefsScreen.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        CheckBox first = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.categoryCheck);
        assertTrue(first.isChecked());
        // Unchecking the only checked category is refused: the box stays checked and the
        // minimum-categories toast is shown.
        first.performClick();
        assertTrue(first.isChecked());
        assertEquals(app.getString(R.string.limite_minimo_categorias), ShadowToast.getTextOfLatestToast());
        prefsScreen.findViewById(R.id.saveCube).performClick();
        // The saved result still holds exactly category 1.
        assertEquals(Arrays.asList(1), shadowOf(prefsScreen).getResultIntent().getIntegerArrayListExtra("cube_cats"));
    }

    @Test
    public void preferencesFetchedWhileTheScreenIsAwayAreListedOnReturn() throws Exception {
        Intent intent = new Intent(app, UserPrefsActivity.class).putExtra("user_prefs", new ArrayList<>(Arrays.asList(1)));
        ActivityController<UserPrefsActivity> away = Robolectric.buildActivity(UserPrefsActivity.class, intent).setup();
        // The categories fetch runs while the screen is stopped. The count of 3 after restart
        // shows the result was kept and listed on return.
        away.pause().stop();
        Host.runStartedServices();
        away.restart().resume();
        assertEquals(3, grid(away.get()).getAdapter().getItemCount());
    }

    @Test
    public void logOutClosesTheSessionWipesLocalDataAndOpensHome() throws Exception {
        EditProfileActivity edit = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class));
        // An empty boxes.json file stands for locally cached data that log-out must delete.
        File cached = new File(app.getFilesDir(), "boxes.json");
        cached.createNewFile();
        // Sets up the default FirebaseApp before the click, so any Firebase call made while
        // logging out finds one.
        Host.startFirebase();
        edit.findViewById(R.id.cerrarSesionTxt).performClick();
        Host.runStartedServices();
        assertFalse(backend.find("users", "id", 1).has("auth_token"));
        assertFalse(cached.exists());
        assertTrue(prefs().getAll().isEmpty());
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Masks out every other flag, then requires both NEW_TASK and CLEAR_TASK, so the back
        // stack is cleared when home opens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
