/*
 * Robolectric tests for the conversations list, chat, finding friends through the phone's
 * contacts, invites, alerts, the notification switch and Firebase push handling, all run against
 * BackendServer. Each test resets the backend, sets ButterKnife's debounce flag back on and clears
 * the store singletons. It then signs in either through the login service (logIn) or by writing
 * preferences directly (actAsAna). Actions are followed by a 500 ms main-looper idle so posted and
 * delayed work runs. Services only run inside Host.runStartedServices, so checks placed before
 * that call see cached data. Pushes are delivered by calling MyFirebaseMessagingService directly,
 * and a test ContentProvider stands in for the contacts provider.
 */
package com.tortedex.beqbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.ContactStore;
import com.tortedex.beqbe.controllers.ConversationStore;
import com.tortedex.beqbe.controllers.EmailsResponseStore;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.controllers.MessageStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Conversator;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.Messages;
import com.tortedex.beqbe.services.MyFirebaseMessagingService;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.services.MyJobService;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.ContactsActivity;
import com.tortedex.beqbe.views.ConversationActivity;
import com.tortedex.beqbe.views.ConversationsActivity;
import com.tortedex.beqbe.views.CubeActivityWebView;
import com.tortedex.beqbe.views.EditProfileActivity;
import com.tortedex.beqbe.views.InviteContactsActivity;
import com.tortedex.beqbe.views.NotificationsActivity;
import com.tortedex.beqbe.views.OtherProfileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import stub.backend.BackendServer;

/** Conversations, chat, finding friends, invites, alerts, notification settings and push messages. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
    private Context app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.startForTests();
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // ButterKnife's DebouncingOnClickListener keeps a static enabled flag. A click clears it,
        // and a runnable posted to the view sets it again. If a previous test ended before that
        // runnable ran, every click in this test would be ignored.
        java.lang.reflect.Field clicks = butterknife.internal.DebouncingOnClickListener.class.getDeclaredField("enabled");
        clicks.setAccessible(true);
        clicks.set(null, true);
        Host.forgetStores();
    }

    /**
     * Signs in the way the app does, through its login service, so everything that service stores
     * is in place before the test goes on.
     */
    private void logIn() throws Exception {
        MyIntentService.startLogin(app, "ana@example.com", "secret1");
        Host.runStartedServices();
    }

    private static void idle() {
        // Advances the main looper's clock by 500 ms and runs every task due within that window,
        // such as ButterKnife's re-enable runnable and delayed UI updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Returns the controller instead of the activity, so tests can pause, stop or destroy the
     * screen later.
     */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        Host.runStartedServices();
        idle();
        return c;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * Scrolling to the row and idling lets it be laid out. Without that,
     * findViewHolderForAdapterPosition would return null for rows off screen. The touch lands 5 px
     * inside the row's top-left corner.
     */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        touch(list, MotionEvent.ACTION_DOWN, row.getLeft() + 5, row.getTop() + 5);
        touch(list, MotionEvent.ACTION_UP, row.getLeft() + 5, row.getTop() + 5);
        idle();
    }

    private static String rowText(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** What the list does when it is pulled down: its refresh listener runs. */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reads SwipeRefreshLayout's private mListener field, so this helper breaks if that field
        // is renamed.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static Intent started(Activity a, Class<?> screen) {
        // Reads the activity's own queue of started screens. If nothing was started, the intent is
        // null and the next line throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void confirmNotice(AppCompatActivity a) {
        // Finds the dialog fragment tagged CONFIRM_DIALOG and presses its positive button, then
        // idles so whatever that button starts has run.
        DialogFragment notice = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("CONFIRM_DIALOG");
        ((AlertDialog) notice.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A user with a profile who wrote to Ana (user 1). */
    private void addWriter(int userId, String name, String date) {
        // Ids are derived from the user id. Writer 500 gets profile 1500 and message 2500, sent to
        // user 1 on the given date.
        JsonObject p = new JsonObject();
        p.addProperty("id", userId + 1000);
        p.addProperty("creator_user_id", userId);
        p.addProperty("name", name);
        server.table("profiles").add(p);
        JsonObject m = new JsonObject();
        m.addProperty("id", userId + 2000);
        m.addProperty("sender_id", userId);
        m.addProperty("recipient_id", 1);
        m.addProperty("text", "Hola de " + name);
        m.addProperty("date", date);
        server.table("messages").add(m);
    }

    private void actAsAna() {
        // Signs in as user 1 with profile 101 without running the login service. commit() writes
        // synchronously, so the next screen reads these values.
        app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit().putString("auth_token", "token-ana")
                .putInt("com.tortedex.beqbe.USER_ID", 1).putInt("com.tortedex.beqbe.PROFILE_ID", 101).commit();
    }

    @Test
    public void conversationsShowTheCacheThenPagesRefreshAndOpenChatsAndFriends() throws Exception {
        actAsAna();
        // 59 writers, 500 to 558, whose messages are dated one minute apart, so writer 558 has the
        // newest one.
        for (int i = 0; i < 59; i++) addWriter(500 + i, "Escritor " + i, String.format("2025-01-01T10:%02d:00Z", i));
        Conversation cached = new Conversation();
        // The cached conversation is writer 558's, with the old text "antiguo" and date 0. A
        // single cached friend, Carla, is stored the same way.
        cached.id = 558;
        cached.conversator = new Conversator();
        cached.conversator.id = 1558;
        cached.conversator.user_id = 558;
        cached.text = "antiguo";
        cached.date = new Date(0);
        ConversationStore.getInstance(app).saveConversations(new Conversations(Arrays.asList(cached)));
        Friend carla = new Friend();
        carla.id = 103;
        carla.user_id = 3;
        carla.name = "Carla";
        FriendStore.getInstance(app).saveFriends(new Friends(Arrays.asList(carla)));

        // Built without running services, so the list shows only the cached row.
        ActivityController<ConversationsActivity> c = Robolectric.buildActivity(ConversationsActivity.class).setup();
        ConversationsActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.alertsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("antiguo", rowText(list, 0, R.id.conversationText));
        Host.runStartedServices();
        idle();
        // The first page goes on top of the cached row, which keeps the list at its end: page 2 follows
        assertEquals(40, list.getAdapter().getItemCount());
        assertEquals("Hola de Escritor 58", rowText(list, 19, R.id.conversationText));

        // Scrolling to row 39 and then 10 px up and back down gives the list a real vertical
        // scroll at its end, which leads to the third page: 60 rows, the last of them the seed
        // conversation with Bruno.
        list.scrollToPosition(39);
        idle();
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.runStartedServices();
        idle();
        assertEquals(60, list.getAdapter().getItemCount());
        assertEquals("Bruno", rowText(list, 59, R.id.conversationName));

        // A newer message from a new writer. After the pull from the top it must be first, making
        // 61 rows.
        addWriter(600, "Nueva", "2026-01-01T10:00:00Z");
        list.scrollToPosition(0);
        idle();
        pull(a.findViewById(R.id.alertsSwipe));
        Host.runStartedServices();
        idle();
        assertEquals(61, list.getAdapter().getItemCount());
        assertEquals("Nueva", rowText(list, 0, R.id.conversationName));

        tap(list, 0);
        Conversation opened = (Conversation) started(a, ConversationActivity.class).getSerializableExtra("conversation");
        assertEquals(600, opened.conversator.user_id);

        // The contacts tab reuses the same RecyclerView. The friends list expects Bruno from the
        // backend, followed by the cached Carla.
        click(a, R.id.textViewContacts);
        Host.runStartedServices();
        idle();
        RecyclerView friends = a.findViewById(R.id.alertsRecyclerView);
        assertEquals(2, friends.getAdapter().getItemCount());
        assertEquals("Bruno", rowText(friends, 0, R.id.friendNameTxt));
        assertEquals("Carla", rowText(friends, 1, R.id.friendNameTxt));
        tap(friends, 0);
        assertEquals(2, ((Friend) started(a, ConversationActivity.class).getSerializableExtra("friend")).user_id);
    }

    /** Scrolls a list to its end, as a user does to load the next page. */
    private static void scrollToEnd(RecyclerView list) throws Exception {
        // Jumping to the last row and then making a 10 px back-and-forth scroll gives the paging a
        // real scroll at the end. The services and idle that follow load and show the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.scrollBy(0, -10);
        list.scrollBy(0, 10);
        Host.runStartedServices();
        idle();
    }

    @Test
    public void olderPagesStillLoadAfterTheFirstPageAddsOneToAFullCachedList() throws Exception {
        actAsAna();
        Friends cachedFriends = new Friends();
        // Forty writers, each followed by profile 101 with the follow's followed_id equal to the
        // writer's profile id. Only the first 20 of them go into the friend cache.
        for (int i = 0; i < 40; i++) {
            addWriter(500 + i, "Escritor " + i, String.format("2025-01-01T10:%02d:00Z", i));
            JsonObject follow = new JsonObject();
            follow.addProperty("id", 3000 + i);
            follow.addProperty("follower_id", 101);
            follow.addProperty("followed_id", 1500 + i);
            server.table("follows").add(follow);
            Friend f = new Friend();
            f.id = 1500 + i;
            f.user_id = 500 + i;
            f.name = "Escritor " + i;
            if (i < 20) cachedFriends.add(f);
        }
        FriendStore.getInstance(app).saveFriends(cachedFriends);
        // Fetches conversations once, before the screen exists, so the conversation cache is
        // already filled when the new writer is added.
        MyIntentService.startGetConversations(app, 1);
        Host.runStartedServices();
        addWriter(600, "Nueva", "2026-01-01T10:00:00Z");

        ConversationsActivity a = open(ConversationsActivity.class, new Intent(app, ConversationsActivity.class)).get();
        RecyclerView list = a.findViewById(R.id.alertsRecyclerView);
        // The expected 21 rows are the cached first page plus the newly added conversation on top.
        assertEquals(21, list.getAdapter().getItemCount());
        scrollToEnd(list);
        // After paging, the last row must be an older writer's message. This shows older pages
        // still load after the first page grew by one.
        assertEquals("Hola de Escritor 1", rowText(list, list.getAdapter().getItemCount() - 1, R.id.conversationText));

        click(a, R.id.textViewContacts);
        Host.runStartedServices();
        idle();
        RecyclerView friends = a.findViewById(R.id.alertsRecyclerView);
        assertEquals(21, friends.getAdapter().getItemCount());
        scrollToEnd(friends);
        assertEquals("Escritor 38", rowText(friends, friends.getAdapter().getItemCount() - 1, R.id.friendNameTxt));
    }

    /**
     * A conversation with user 2, whose profile is 102, marked unread. It is passed to the chat
     * screen as the "conversation" extra.
     */
    private static Conversation withBruno() {
        Conversation conv = new Conversation();
        conv.id = 2;
        conv.conversator = new Conversator();
        conv.conversator.id = 102;
        conv.conversator.user_id = 2;
        conv.conversator.name = "Bruno";
        conv.unread = true;
        return conv;
    }

    @Test
    public void chatShowsCachedThenFetchedMessagesSendsAndMarksReadOnLeaving() throws Exception {
        logIn();
        Message old = new Message();
        old.text = "en caché";
        old.date = new Date(0);
        // Caches one message in 2.json under the files directory, the file this test expects the
        // chat with user 2 to use.
        MessageStore.getInstance(new File(app.getFilesDir(), "2.json")).saveMessages(new Messages(Arrays.asList(old)));

        ActivityController<ConversationActivity> c = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversation", withBruno())).setup();
        ConversationActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.alertsRecyclerView);
        assertEquals("Bruno", ((TextView) a.findViewById(R.id.textView)).getText().toString());
        assertEquals("en caché", rowText(list, 0, R.id.messageTxt));
        Host.runStartedServices();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("¡Genial! Te paso fotos.", rowText(list, 1, R.id.messageTxt));

        click(a, R.id.sendMessage);
        // Sending with an empty field only shows a toast and adds nothing.
        assertEquals("The text can not be empty", ShadowToast.getTextOfLatestToast());
        ((TextView) a.findViewById(R.id.messageEditText)).setText("Hola Bruno");
        idle();
        click(a, R.id.sendMessage);
        // The sent message is shown at once, before any service runs, so there are 3 rows. The
        // backend row is checked only after the run.
        assertEquals(3, list.getAdapter().getItemCount());
        Host.runStartedServices();
        JsonObject sent = server.find("messages", "text", "Hola Bruno");
        assertEquals(2, sent.get("recipient_id").getAsInt());
        assertEquals(1, sent.get("sender_id").getAsInt());

        // Going back and destroying the screen starts the work that marks the conversation read.
        // The stored conversation must then be read and show the last sent text.
        click(a, R.id.backBtn);
        c.pause().stop().destroy();
        Host.runStartedServices();
        Conversation stored = ConversationStore.getInstance(app).getConversations().get(0);
        assertFalse(stored.unread);
        assertEquals("Hola Bruno", stored.text);
    }

    @Test
    public void chatLeftAfterReadingMarksTheOtherUsersMessagesRead() throws Exception {
        logIn();
        ActivityController<ConversationActivity> c = open(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversation", withBruno()));
        // While the chat is open, "open_conv" holds the other user's id, 2. After leaving it goes
        // back to 0.
        assertEquals(2, app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("open_conv", 0));
        // Message 902 is in the seed data and starts unread on the server. Pausing after back must
        // get it marked read.
        assertTrue(server.find("messages", "id", 902).get("read_at").isJsonNull());
        click(c.get(), R.id.backBtn);
        c.pause();
        Host.runStartedServices();
        assertFalse(server.find("messages", "id", 902).get("read_at").isJsonNull());
        assertEquals(0, app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getInt("open_conv", 0));
    }

    @Test
    public void chatOpenedBeforeTheProfileIsFetchedTakesPushesAndSendsAsTheUser() throws Exception {
        actAsAna();
        // Built without running any service, so the profile fetch has not happened when the push
        // arrives and the message is sent.
        ActivityController<ConversationActivity> c = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversation", withBruno())).setup();
        ConversationActivity a = c.get();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("{\"id\":971,\"sender_id\":2,\"text\":\"¡Contesta!\",\"date\":\"2025-01-01T10:01:00Z\"}"));
        idle();
        ((TextView) a.findViewById(R.id.messageEditText)).setText("Hola Bruno");
        click(a, R.id.sendMessage);
        Messages stored = MessageStore.getInstance(new File(app.getFilesDir(), "2.json")).getMessages(true);
        assertEquals("Hola Bruno", stored.get(stored.size() - 1).text);
        // The sent message is stored with sender 1, the USER_ID from preferences, even though no
        // profile has been fetched yet.
        assertEquals(1, stored.get(stored.size() - 1).sender_id);

        Host.runStartedServices();
        idle();
        RecyclerView list = a.findViewById(R.id.alertsRecyclerView);
        assertEquals("¡Genial! Te paso fotos.", rowText(list, list.getAdapter().getItemCount() - 1, R.id.messageTxt));
        assertEquals(1, server.find("messages", "text", "Hola Bruno").get("sender_id").getAsInt());
        c.pause().stop().destroy();
    }

    /** The phone's contacts, as the contacts provider hands them out. */
    public static class PhoneContacts extends ContentProvider {
        static final String[][] PEOPLE = {{"1", "Bruno", "bruno@example.com"}, {"2", "Carla", "carla@example.com"},
                {"3", "Nuria", "nuria@example.com"}, {"4", "Olga", "olga@example.com"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor ids = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                for (String[] p : PEOPLE) ids.addRow(new Object[]{p[0]});
                return ids;
            }
            MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA});
            for (String[] p : PEOPLE) if (p[0].equals(args[0])) emails.addRow(new Object[]{p[1], p[2]});
            return emails;
        }

        /**
         * The remaining provider operations do nothing. Only queries are needed.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void phoneWithContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers PhoneContacts under the contacts authority, so the app's queries on
        // ContactsContract URIs reach it. The permission grant is what lets the app read them.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void findFriendsChecksThePhoneContactsAndFollowsTheSelected() throws Exception {
        logIn();
        // Removes follow 801 before the contacts are checked, so the expected people are listed
        // and followed again by the select-all below.
        server.table("follows").remove(server.find("follows", "id", 801));
        phoneWithContacts();

        EditProfileActivity profile = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)).get();
        click(profile, R.id.buscarAmigosTxt);
        ActivityController<ContactsActivity> c = open(ContactsActivity.class, started(profile, ContactsActivity.class));
        ContactsActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.contacts_recycler);
        // Only 2 of the 4 phone contacts are listed, and the select-all label carries that count.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Seleccionar todos (2)", ((TextView) a.findViewById(R.id.btnSelect)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sendInvites).getVisibility());

        tap(list, 0);
        // In these checks, view type 1 marks a selected row and 0 an unselected one.
        assertEquals(1, list.getAdapter().getItemViewType(0));
        click(a, R.id.btnSelect);
        assertEquals(1, list.getAdapter().getItemViewType(1));
        click(a, R.id.sendInvites);
        Host.runStartedServices();
        idle();
        // After the follows are sent the list empties, and the backend has new follows of profiles
        // 102 and 103.
        assertEquals(0, list.getAdapter().getItemCount());
        assertNotNull(server.find("follows", "followed_id", 102));
        assertNotNull(server.find("follows", "followed_id", 103));
        confirmNotice(a);
        assertEquals(InviteContactsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Built with no intent. The skip button opens invites with exactly NO_HISTORY as its flags
        // and closes this screen.
        ContactsActivity skipping = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        click(skipping, R.id.btnSaltar);
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, started(skipping, InviteContactsActivity.class).getFlags());
        assertTrue(skipping.isFinishing());
    }

    @Test
    public void inviteSendsTheSelectedEmailsAndTheNoticeCloses() throws Exception {
        logIn();
        phoneWithContacts();
        // Checks the phone's emails on the backend first. The invite list is read from what this
        // check stores.
        MyIntentService.startCheckPhoneContacts(app, ContactStore.getInstance(app).getEmails());
        Host.runStartedServices();

        ActivityController<InviteContactsActivity> c = open(InviteContactsActivity.class, new Intent(app, InviteContactsActivity.class));
        c.pause().resume();
        idle();
        InviteContactsActivity a = c.get();
        RecyclerView list = a.findViewById(R.id.contacts_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        click(a, R.id.btnSelect);
        tap(list, 1);
        // Select-all and then a tap on row 1 leaves only row 0 selected. That is why only nuria's
        // email is invited, while olga's stays in the can-invite list as its only entry.
        assertEquals(0, list.getAdapter().getItemViewType(1));
        assertEquals(1, list.getAdapter().getItemViewType(0));

        click(a, R.id.sendInvites);
        Host.runStartedServices();
        idle();
        assertNotNull(server.find("invitations", "email", "nuria@example.com"));
        assertNull(server.find("invitations", "email", "olga@example.com"));
        assertEquals("olga@example.com", EmailsResponseStore.getInstance(app).getCanInviteList().get(0).email);
        assertEquals(1, EmailsResponseStore.getInstance(app).getCanInviteList().size());
        confirmNotice(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void followsAndInvitesSentWhileTheUserIsAwayShowTheirNoticeOnReturn() throws Exception {
        logIn();
        server.table("follows").remove(server.find("follows", "id", 801));
        phoneWithContacts();

        ActivityController<ContactsActivity> follow = open(ContactsActivity.class, new Intent(app, ContactsActivity.class));
        click(follow.get(), R.id.btnSelect);
        click(follow.get(), R.id.sendInvites);
        follow.pause().stop();
        // The follows and invites are sent while the screens are stopped. Each notice must still
        // appear, and be confirmable, after start and resume.
        Host.runStartedServices();
        follow.start().resume();
        idle();
        assertEquals(0, ((RecyclerView) follow.get().findViewById(R.id.contacts_recycler)).getAdapter().getItemCount());
        confirmNotice(follow.get());
        started(follow.get(), InviteContactsActivity.class);
        follow.pause().stop().destroy();

        ActivityController<InviteContactsActivity> invite = open(InviteContactsActivity.class, new Intent(app, InviteContactsActivity.class));
        click(invite.get(), R.id.btnSelect);
        click(invite.get(), R.id.sendInvites);
        invite.pause().stop();
        Host.runStartedServices();
        invite.start().resume();
        idle();
        assertNotNull(server.find("invitations", "email", "olga@example.com"));
        confirmNotice(invite.get());
        assertTrue(invite.get().isFinishing());
        invite.pause().stop().destroy();
    }

    @Test
    public void alertsShowTheStoredOnesThenTheBackendsAndATapOpensTheCubeOrProfileAndMarksItRead() throws Exception {
        logIn();
        // Alert 952 for user 1, with cube 202 attached, exists only on the server until the fetch.
        JsonObject alert = new JsonObject();
        alert.addProperty("id", 952);
        alert.addProperty("user_id", 1);
        alert.addProperty("text", "Carla te sigue");
        alert.addProperty("date", "2025-01-01T10:00:00Z");
        alert.addProperty("unread", true);
        JsonObject cube = new JsonObject();
        cube.addProperty("id", 202);
        alert.add("attached_qube", cube);
        server.table("alerts").add(alert);

        // Built without running services, so only the alert already stored during login is listed.
        AlertsActivity a = Robolectric.buildActivity(AlertsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.alertsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Bruno te sigue", rowText(list, 0, R.id.conversationText));
        Host.runStartedServices();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // After the fetch there are 2 rows, and the backend's new alert comes first.
        assertEquals("Carla te sigue", rowText(list, 0, R.id.conversationText));

        tap(list, 0);
        // An alert with an attached cube opens that cube. The other alert opens the profile of
        // user 2.
        assertEquals(202, started(a, CubeActivityWebView.class).getIntExtra("com.tortedex.beqbe.CUBE_ID", 0));
        tap(list, 1);
        assertEquals(2, started(a, OtherProfileActivity.class).getIntExtra("com.tortedex.beqbe.USER_ID", 0));
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.conversationUnread).getVisibility());
        // Clearing the singletons makes AlertStore load again from disk. An unread count of 0
        // shows that the read marks were saved.
        Host.forgetStores();
        assertEquals(0, AlertStore.getInstance(app).getUnreadCount());
    }

    @Test
    public void notificationSwitchIsStoredAndTheTopicFollowsIt() throws Exception {
        logIn();
        Host.startFirebase();
        EditProfileActivity profile = open(EditProfileActivity.class, new Intent(app, EditProfileActivity.class)).get();
        click(profile, R.id.notificacionesTxt);
        NotificationsActivity a = open(NotificationsActivity.class, started(profile, NotificationsActivity.class)).get();
        View toggle = a.findViewById(R.id.switchNotifications);
        // Notifications start switched on.
        assertTrue(((android.widget.Checkable) toggle).isChecked());
        toggle.performClick();
        idle();
        assertFalse(app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getBoolean("enableNotifications", true));
        String topics = "com.google.android.gms.appid";
        // Firebase Messaging queues topic changes in this preferences file. The test expects the
        // queue's last entry to be the U! one after switching off and the S! one after switching
        // on.
        assertTrue(app.getSharedPreferences(topics, Context.MODE_PRIVATE).getString("topic_operation_queue", "").endsWith("U!creditagricolenxbqb"));
        toggle.performClick();
        idle();
        assertTrue(app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).getBoolean("enableNotifications", false));
        assertTrue(app.getSharedPreferences(topics, Context.MODE_PRIVATE).getString("topic_operation_queue", "").endsWith("S!creditagricolenxbqb"));
    }

    private static RemoteMessage push(String json) {
        // The push payload is carried as a JSON string under the data key "message", which is
        // where the service is expected to read it.
        return new RemoteMessage.Builder("1234567890@fcm.googleapis.com").addData("message", json).build();
    }

    @Test
    public void pushesStoreAndNotifyAlertsAndMessagesAndNewTokensReachTheBackend() throws Exception {
        logIn();
        try {
            // WorkManager.getInstance throws IllegalStateException when WorkManager has not been
            // initialised. In that case it is initialised once with a default configuration.
            WorkManager.getInstance(app);
        } catch (IllegalStateException notYet) {
            WorkManager.initialize(app, new Configuration.Builder().build());
        }
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(push("{\"id\":960,\"action\":\"follow\",\"text\":\"Carla te sigue\",\"unread\":true,\"conversator\":{\"user_id\":3,\"name\":\"Carla\"}}"));
        assertEquals("Carla te sigue", AlertStore.getInstance(app).getAlerts().get(0).text);
        // An alert push both stores the alert and enqueues one NotificationWorker, found by its
        // tag.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("com.tortedex.beqbe.workers.NotificationWorker").get().size());

        service.onMessageReceived(push("{\"id\":970,\"sender_id\":2,\"text\":\"¿Vienes?\",\"date\":\"2025-01-01T10:00:00Z\"}"));
        Messages stored = MessageStore.getInstance(new File(app.getFilesDir(), "2.json")).getMessages(true);
        assertEquals("¿Vienes?", stored.get(stored.size() - 1).text);
        Conversation bruno = ConversationStore.getInstance(app).getConversations().get(0);
        assertTrue(bruno.unread);
        assertEquals("¿Vienes?", bruno.text);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message push from user 2 updates the cached chat and the conversation, and posts a
        // notification titled with the sender's name.
        assertEquals("Nuevo mensaje de Bruno", shadowOf(notifications).getNotification(0).extras.getCharSequence("android.title").toString());

        ConversationActivity chat = open(ConversationActivity.class,
                new Intent(app, ConversationActivity.class).putExtra("conversation", withBruno())).get();
        // With the chat open, a push for it must show up in the list and post no notification.
        // Cancelling first makes a zero count meaningful.
        notifications.cancelAll();
        service.onMessageReceived(push("{\"id\":971,\"sender_id\":2,\"text\":\"¡Contesta!\",\"date\":\"2025-01-01T10:01:00Z\"}"));
        idle();
        RecyclerView list = chat.findViewById(R.id.alertsRecyclerView);
        assertEquals("¡Contesta!", rowText(list, list.getAdapter().getItemCount() - 1, R.id.messageTxt));
        assertEquals(0, shadowOf(notifications).size());

        service.onNewToken("token-nuevo");
        // A new token starts MyJobService. The test runs that job itself, and then the services it
        // starts, before checking that device row for user 1.
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        Host.runStartedServices();
        assertEquals(1, server.find("devices", "token", "token-nuevo").get("user_id").getAsInt());
    }

    @Test
    public void messagesPushedWhileTheListShowsMoveTheirConversationUpAndCountAsUnread() throws Exception {
        logIn();
        addWriter(500, "Eva", "2025-01-01T10:00:00Z");
        ConversationsActivity a = open(ConversationsActivity.class, new Intent(app, ConversationsActivity.class)).get();
        RecyclerView list = a.findViewById(R.id.alertsRecyclerView);
        // The conversation with the newest message, Eva's, is listed first. The seed data and
        // Eva's message give 2 unread.
        assertEquals("Eva", rowText(list, 0, R.id.conversationName));
        assertEquals(2, ConversationStore.getInstance(app).countUnread(app));

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(push("{\"id\":970,\"sender_id\":2,\"text\":\"¿Vienes?\",\"date\":\"2026-01-01T10:00:00Z\"}"));
        idle();
        // A newer push from user 2 moves Bruno's conversation to the top of the list. In the store
        // it stays at index 1 with the new text.
        assertEquals("Bruno", rowText(list, 0, R.id.conversationName));
        assertEquals("¿Vienes?", rowText(list, 0, R.id.conversationText));
        assertEquals("¿Vienes?", ConversationStore.getInstance(app).getConversations().get(1).text);

        service.onMessageReceived(push("{\"id\":980,\"sender_id\":3,\"text\":\"Soy Carla\",\"date\":\"2026-01-01T11:00:00Z\"}"));
        // A push from user 3, who had no conversation, adds a third one, and that conversation
        // counts as unread.
        assertEquals(3, ConversationStore.getInstance(app).countUnread(app));
        assertEquals(3, ConversationStore.getInstance(app).getConversations().size());
    }
}
