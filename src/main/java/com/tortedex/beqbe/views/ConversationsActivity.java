/*
 * Shows a two-tab screen whose container holds either the conversation list or the friends list,
 * with a cube menu over it. It also routes local broadcasts from the background service to
 * whichever fragment is present. onCreate binds the views, builds the menu controller, adds the
 * conversations fragment on first creation and builds the receiver. onResume registers the
 * receiver for three actions and onPause unregisters it, so results arrive only while the screen
 * is in the foreground. Fragments are found again by the tags "CONVERSATIONS_FRAGMENT" and
 * "FRIENDS_FRAGMENT", so the tag used when a fragment is added or replaced must match the tag used
 * to look it up.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.controllers.FriendStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.model.Message;
import com.tortedex.beqbe.utils.ActivityHolder;

public class ConversationsActivity extends ProgressDialogActivity implements ControllerHost {

    /**
     * Bound by the view binding, which also makes a click on this tab call goToContactsView;
     * conversationsTab calls goToConvsView.
     */
    TextView contactsTab;

    TextView conversationsTab;
    private CubeMenuController cubeMenuController;
    private BroadcastReceiver receiver;

    /**
     * Both known actions show the same error string; any other action shows nothing.
     */
    private void showError(String action) {
        if ("com.tortedex.beqbe.services.action.GET_CONVERSATIONS".equals(action)) {
            Toast.makeText(this, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
        } else if ("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS".equals(action)) {
            Toast.makeText(this, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
        }
    }

    public ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }

    /**
     * Replaces whatever is in the container with a new friends list. The selected tab turns
     * colorPrimary and the other turns colorPrimaryDark. The tag lets the receiver find the
     * friends list later.
     */
    void goToContactsView() {
        FriendsFragment fragment = FriendsFragment.newInstance();
        this.conversationsTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        this.contactsTab.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.convs_frag, fragment, "FRIENDS_FRAGMENT");
        transaction.commit();
    }

    /**
     * Mirror of goToContactsView: a new conversations list replaces the friends list under the tag
     * the receiver looks up, and the tab colors swap.
     */
    void goToConvsView() {
        ConversationsFragment fragment = ConversationsFragment.newInstance();
        this.contactsTab.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        this.conversationsTab.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.convs_frag, fragment, "CONVERSATIONS_FRAGMENT");
        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHolder().setActivity(this);
        setContentView(R.layout.activity_conversations);
        ButterKnife.bind(this);
        // The menu controller is built over the container's parent view, in the HOME type.
        ViewGroup androidBase = (ViewGroup) findViewById(R.id.convs_frag).getParent();
        setCubeMenuController(new CubeMenuController(this, androidBase, CubeMenuController.Type.HOME));
        // On recreation the fragment manager restores the fragment itself
        if (findViewById(R.id.convs_frag) != null && savedInstanceState == null) {
            ConversationsFragment firstFragment = ConversationsFragment.newInstance();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.convs_frag, firstFragment, "CONVERSATIONS_FRAGMENT");
            transaction.commit();
        }
        // Built once here, but it only receives broadcasts between onResume and onPause.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An error flag stops all payload handling; the toast shown depends on the action.
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    ConversationsActivity.this.showError(intent.getAction());
                    return;
                }
                if ("com.tortedex.beqbe.services.action.GET_CONVERSATIONS".equals(intent.getAction())) {
                    // A null or empty result is still passed on; showConversations then only stops
                    // its spinner.
                    Conversations conversations = (Conversations) intent.getSerializableExtra("conversations");
                    ConversationsFragment fragment = (ConversationsFragment) ConversationsActivity.this.getSupportFragmentManager()
                            .findFragmentByTag("CONVERSATIONS_FRAGMENT");
                    if (fragment != null) {
                        fragment.showConversations(conversations);
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS".equals(intent.getAction())) {
                    Friends friends = (Friends) intent.getSerializableExtra("friends");
                    // Friends are saved whenever the payload is non-null, even while the friends
                    // tab is not showing; a present friends fragment receives the value even when
                    // it is null.
                    if (friends != null) {
                        FriendStore.getInstance(ConversationsActivity.this).saveFriends(friends);
                    }
                    FriendsFragment friendsFragment = (FriendsFragment) ConversationsActivity.this.getSupportFragmentManager()
                            .findFragmentByTag("FRIENDS_FRAGMENT");
                    if (friendsFragment != null) {
                        friendsFragment.handleFriends(friends);
                    }
                } else if ("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED".equals(intent.getAction())) {
                    Message message = (Message) intent.getSerializableExtra("message");
                    ConversationsFragment conversationsFragment = (ConversationsFragment) ConversationsActivity.this.getSupportFragmentManager()
                            .findFragmentByTag("CONVERSATIONS_FRAGMENT");
                    // A message is applied only when the conversations fragment is present;
                    // otherwise this screen drops it.
                    if (message != null && conversationsFragment != null) {
                        conversationsFragment.applyNewMessage(message);
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Before leaving, the cube position is saved and the joystick is closed; onResume restores
        // the position.
        if (this.cubeMenuController != null) {
            this.cubeMenuController.saveCubePosition();
            this.cubeMenuController.setJoystickOpen(false);
        }
        // Pairs with the registration in onResume, so each resume adds exactly one registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.cubeMenuController.restoreCubePosition();
        // The filter lists the same three actions that the receiver handles.
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_CONVERSATIONS");
        intentFilter.addAction("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS");
        intentFilter.addAction("com.tortedex.beqbe.services.action.NEW_MESSAGE_RECEIVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(this.receiver, intentFilter);
    }

    @Override
    public CubeMenuController getMenuController() {
        return this.cubeMenuController;
    }

    public void setCubeMenuController(CubeMenuController cubeMenuController) {
        this.cubeMenuController = cubeMenuController;
    }
}
