/*
 * Tests the app's file-backed singleton stores. Each test writes through getInstance, calls
 * forgetStores to drop the held instances, then reads through a fresh getInstance. This means the
 * assertions hold on what reached the file, not on memory. The stores cover conversations, boxes,
 * cubes, creations, the invite and follow lists, pending requests, the grid cache and the profile.
 */
package com.tortedex.beqbe.controllers;

import com.tortedex.beqbe.Host;

import android.content.Context;

import com.tortedex.beqbe.model.BoxNew;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.model.PendingRequest;
import com.tortedex.beqbe.model.Profile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each store is re-created before a check, so what it holds comes from its file. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    /**
     * The Robolectric application context is passed to every getInstance that takes one.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetStores() throws Exception {
        // This also runs in the middle of tests, each time a test needs a store to reload from its
        // file.
        Host.forgetStores();
    }

    private static Message message(int sender, String text, long time) {
        Message m = new Message();
        m.sender_id = sender;
        m.text = text;
        m.date = new Date(time);
        return m;
    }

    @Test
    public void receivedMessagesJoinTheSendersConversation() throws Exception {
        // There are three messages from two senders. The expected unread count of 2 matches the
        // two conversations, not the three messages.
        ConversationStore.getInstance(app).receiveMessage(message(7, "hola", 1000), null);
        ConversationStore.getInstance(app).receiveMessage(message(7, "otra", 2000), null);
        ConversationStore.getInstance(app).receiveMessage(message(8, "hi", 3000), null);
        forgetStores();
        Conversations saved = ConversationStore.getInstance(app).getConversations();
        assertEquals(2, saved.size());
        assertEquals(7, saved.get(0).conversator.user_id);
        assertEquals(2, saved.get(0).messages.size());
        // The conversation's text is the newest message, "otra" at 2000, not the first one
        // received.
        assertEquals("otra", saved.get(0).text);
        assertTrue(saved.get(0).unread);
        assertEquals(2, ConversationStore.getInstance(app).countUnread(app));
    }

    @Test
    public void startingAConversationOnAFreshInstallAndAgainUpdatesIt() throws Exception {
        Friend friend = new Friend();
        friend.user_id = 7;
        // The first call sees no stored conversations. The next two pass the same Message object,
        // and the result expected is a single conversation holding a single message with the last
        // text.
        ConversationStore.getInstance(app).startConversation(friend, message(1, "hola", 1000));
        Message again = message(1, "otra", 2000);
        ConversationStore.getInstance(app).startConversation(friend, again);
        ConversationStore.getInstance(app).startConversation(friend, again);
        forgetStores();
        Conversations saved = ConversationStore.getInstance(app).getConversations();
        assertEquals(1, saved.size());
        assertEquals("otra", saved.get(0).text);
        assertEquals(1, saved.get(0).messages.size());
    }

    @Test
    public void boxesChangedInPlaceAreSaved() throws Exception {
        BoxesNew boxes = new BoxesNew();
        boxes.add(new BoxNew());
        BoxStore.getInstance(app).saveBoxes(boxes);
        // The list handed back is changed in place and then saved again. After reload it must hold
        // both boxes, not just the first.
        BoxesNew held = BoxStore.getInstance(app).getBoxes();
        held.add(new BoxNew());
        BoxStore.getInstance(app).saveBoxes(held);
        forgetStores();
        assertEquals(2, BoxStore.getInstance(app).getBoxes().size());
    }

    @Test
    public void cubesWithoutDatesGoAfterTheDatedOnes() throws Exception {
        // A 0 in updated stands for a null date. The expected order is 2 (3000), 1 (1000), then 3
        // (undated), so dated cubes come newest first and undated ones last.
        int[] ids = {1, 3, 2};
        long[] updated = {1000, 0, 3000};
        for (int i = 0; i < ids.length; i++) {
            Cube cube = new Cube();
            cube.id = ids[i];
            cube.updated_at = updated[i] == 0 ? null : new Date(updated[i]);
            CubeStore.getInstance(app).addCube(cube);
        }
        forgetStores();
        List<Cube> saved = CubeStore.getInstance(app).getCubes();
        assertEquals(2, saved.get(0).id);
        assertEquals(1, saved.get(1).id);
        assertEquals(3, saved.get(2).id);
    }

    @Test
    public void creationsKeepNewestFirstAndTheNewOneGetsItsId() throws Exception {
        Creation old = new Creation();
        old.id = 5;
        old.updated_at = new Date(1000);
        // made has no id set. assignId(42) is expected to give 42 to this creation, which then
        // sorts first because its date, 2000, is newer than old's 1000.
        Creation made = new Creation();
        made.updated_at = new Date(2000);
        CreationStore.getInstance(app).addCreation(old);
        CreationStore.getInstance(app).addCreation(made);
        CreationStore.getInstance(app).assignId(42);
        forgetStores();
        assertEquals(42, CreationStore.getInstance(app).getCreations().get(0).id);
        assertEquals(5, CreationStore.getInstance(app).getCreations().get(1).id);
    }

    @Test
    public void inviteListIsReplacedAndCanFollowKept() throws Exception {
        EmailsResponse response = new EmailsResponse();
        response.can_invite_beqbe = new String[]{"a@example.com", "b@example.com"};
        response.can_follow = new Friends();
        response.can_follow.add(new Friend());
        EmailsResponseStore.getInstance(app).saveEmailsResponse(response);
        EmailsResponse.CanInvite left = new EmailsResponse.CanInvite();
        left.email = "b@example.com";
        // Only b is passed, so the invite array shrinks to b alone while can_follow keeps its one
        // friend.
        EmailsResponseStore.getInstance(app).setCanInviteList(Collections.singletonList(left));
        forgetStores();
        assertArrayEquals(new String[]{"b@example.com"}, EmailsResponseStore.getInstance(app).getEmailsResponse().can_invite_beqbe);
        assertEquals(1, EmailsResponseStore.getInstance(app).getEmailsResponse().can_follow.size());
        // No reload comes before this step. An empty list is expected to leave a zero-length array
        // rather than null, since length is read directly.
        EmailsResponseStore.getInstance(app).setCanInviteList(Collections.<EmailsResponse.CanInvite>emptyList());
        assertEquals(0, EmailsResponseStore.getInstance(app).getEmailsResponse().can_invite_beqbe.length);
    }

    @Test
    public void pendingRequestsSurviveRestartInOrderAndAreRemovedByHash() throws Exception {
        PendingRequest first = new PendingRequest();
        first.type = 3;
        PendingRequest second = new PendingRequest();
        second.type = 12;
        PendingRequestController.getInstance(app).addPendingRequest(first);
        PendingRequestController.getInstance(app).addPendingRequest(second);
        forgetStores();
        // Type 3 was added first, so it is expected first after reload, which shows the order
        // survives a restart.
        List<PendingRequest> stored = PendingRequestController.getInstance(app).getPendingRequests();
        assertEquals(3, stored.get(0).type);
        // The object removed is a copy read back from file, not first itself, so removal has to
        // match by value. The test name says the match is by hash.
        PendingRequestController.getInstance(app).removePendingRequest(stored.get(0));
        forgetStores();
        stored = PendingRequestController.getInstance(app).getPendingRequests();
        assertEquals(1, stored.size());
        assertEquals(second.hash, stored.get(0).hash);
    }

    @Test
    public void unreadableOrClearedFilesReadAsNothing() throws Exception {
        // GridController takes the file as an argument and needs no context, unlike the other
        // stores.
        File gridFile = new File(app.getFilesDir(), "grid_cache.json");
        GridController.getInstance().saveGrid(new Grid(), gridFile);
        assertNotNull(GridController.getInstance().loadGrid(gridFile));
        try (FileWriter w = new FileWriter(gridFile)) {
            // This overwrites the saved grid with truncated JSON. loadGrid is then expected to
            // return null rather than throw.
            w.write("[1, 2");
        }
        assertNull(GridController.getInstance().loadGrid(gridFile));
        ProfileController.getInstance(app).saveProfile(new Profile());
        // After clearProfile and a reload, getProfile is expected to return null instead of the
        // empty Profile saved just before.
        ProfileController.getInstance(app).clearProfile();
        forgetStores();
        assertNull(ProfileController.getInstance(app).getProfile());
    }
}
