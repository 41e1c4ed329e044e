/*
 * Lets the user pick, from the people in their phone contacts who can be followed, which ones to
 * follow, and then sends them to the invite screen. The list starts from the stored can-follow
 * list. After the contacts permission is granted, a background service is started to look the
 * contacts up. Its GET_BEQBE_CONTACTS_FROM_PHONE broadcast merges new people into the list through
 * addFriends. The send button fires one FOLLOW_USER request per selected friend, and the receiver
 * counts the responses until they match requestCount. At that point it drops the followed friends,
 * saves the rest back to the store and shows a notice dialog whose confirm callback opens the
 * invite screen.
 */
package com.tortedex.beqbe.views;

import static android.Manifest.permission.READ_CONTACTS;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.FriendAdapter;
import com.tortedex.beqbe.controllers.ContactStore;
import com.tortedex.beqbe.controllers.EmailsResponseStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.itemtouch.PositionListener;
import com.tortedex.beqbe.itemtouch.SingleTapTouchListener;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.Locale;

/** Activity for managing the contacts of the folower.
 */
public class ContactsActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener {

    /**
     * The controls of the views.
     */
    RecyclerView recyclerView;
    /**
     * Assigned by ContactsActivity_ViewBinding when ButterKnife.bind runs in onCreate. Null before
     * that and after unbinding.
     */
    AppCompatButton btnSelect;
    AppCompatImageButton sendInvites;
    TextView noUsersFound;

    /**
     * The friends to present on the list.
     */
    private Friends friends;

    /**
     * The friends adapter.
     */
    private FriendAdapter friendsAdapter;

    /**
     * Indicates if the fiends are selected or not.
     */
    private boolean allSelected = false;

    /**
     * The request count.
     */
    private int requestCount = 0;
    /**
     * The response count.
     */
    private int responseCount = 0;
    /**
     * The selected count.
     */
    private int selectedCount = 0;

    /**
     * The broadcast reciver of actions.
     */
    private BroadcastReceiver actionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        ButterKnife.bind(this);

        // Starts from the can-follow list kept in EmailsResponseStore. A null result is replaced
        // with an empty list, so later code can call size() and iterate without null checks.
        friends = EmailsResponseStore.getInstance(this).getCanFollow();
        if(friends == null) {
            friends = new Friends();
        }

        // With nothing to show yet, a progress dialog with an empty message covers the wait for
        // the contacts lookup, and the "no users found" text replaces the send button. addFriends
        // switches these two views back once results arrive.
        if(friends.isEmpty()) {
            showProgressDialog("");
            sendInvites.setVisibility(View.INVISIBLE);
            noUsersFound.setVisibility(View.VISIBLE);
        }

        // The select-all label takes the list size as its one format argument. It is formatted
        // again after each contacts lookup, because the size can change.
        btnSelect.setText(String.format(getString(R.string.seleccionar_todos), friends.size()));
        // The adapter is built on the same Friends object this activity edits. That is why later
        // code changes the list in place and never reassigns the field.
        friendsAdapter = new FriendAdapter(friends);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(ContactsActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(friendsAdapter);
        // A tap toggles that friend's selected flag and keeps selectedCount in step with it.
        // allSelected is true only when every row is selected. For example, with 3 friends,
        // tapping two gives a count of 2 and allSelected false; tapping the third gives 3 and
        // true, so the next select-all press clears them all.
        recyclerView.addOnItemTouchListener(new SingleTapTouchListener(this, recyclerView, new PositionListener() {
            @Override
            public void onItemClick(int position) {
                Friend friend = friends.get(position);
                friend.selected = !friend.selected;
                if(!friend.selected) {
                    selectedCount--;
                } else {
                    selectedCount++;
                }
                allSelected = selectedCount == friends.size();
                friendsAdapter.notifyItemChanged(position);
            }
        }));

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE".equals(intent.getAction())) {
                    // The contacts lookup closes the progress dialog; a follow batch closes it
                    // only after its last response.
                    dismissProgressDialog();
                    final boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);

                    if(error) {
                        Toast.makeText(context, R.string.error_obtener_contactos, Toast.LENGTH_SHORT).show();
                    }else {
                        // On success, the people from the response's can_follow list are merged
                        // in, skipping ids already listed, and the label is refreshed with the new
                        // total.
                        EmailsResponse emailsResponse = (EmailsResponse) intent.getSerializableExtra("emails_response");
                        addFriends(emailsResponse.can_follow);
                        btnSelect.setText(String.format(getString(R.string.seleccionar_todos), friends.size()));
                    }
                } else if("com.tortedex.beqbe.services.action.FOLLOW_USER".equals(intent.getAction())) {
                    // Each follow response is counted against requestCount, which
                    // startFollowingUsers raised once per request sent.
                    responseCount++;
                    final boolean error = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);

                    // good and wrong are set fresh for each broadcast, so the progress message
                    // reports only the current response: one of them is 1 and the other 0.
                    int good = 0;
                    int wrong = 0;
                    if(error) {
                        wrong++;
                    } else {
                        good++;
                    }

                    // The batch is complete when the counts meet. For example, with 3 requests
                    // this is on the third response; the first two only update the progress text.
                    if(responseCount == requestCount) {
                        dismissProgressDialog();
                        Friends oldFriens = new Friends();
                        int oldSize = friends.size();

                        // Followed friends are the selected ones, so only unselected friends are
                        // kept. The list is rebuilt in place to keep the object the adapter was
                        // given.
                        for(Friend friend : friends) {
                            if(!friend.selected) {
                                oldFriens.add(friend);
                            }
                        }
                        friends.clear();
                        if(!oldFriens.isEmpty()) {
                            friends.addAll(oldFriens);
                        }
                        // The whole old range is reported removed and the survivors reported
                        // inserted. For example, with 5 friends and 2 followed, rows 0 to 4 are
                        // removed and 3 rows inserted at 0.
                        friendsAdapter.notifyItemRangeRemoved(0, oldSize);
                        if(!oldFriens.isEmpty()) {
                            friendsAdapter.notifyItemRangeInserted(0, oldFriens.size());
                        }
                        // Saving the trimmed list means the followed people are not offered again
                        // the next time this screen opens.
                        EmailsResponseStore.getInstance(ContactsActivity.this).setCanFollow(friends);
                        // The dialog cannot be cancelled; its confirm callback moves on to the
                        // invite screen. Added even while the screen is stopped, to be seen on
                        // return.
                        androidx.fragment.app.DialogFragment dialog = NoticeDialog.newInstance(R.string.following_requests_sended_title, R.string.following_requests_sended_msg, false);
                        dialog.setCancelable(false);
                        getSupportFragmentManager().beginTransaction().add(dialog, "CONFIRM_DIALOG").commitAllowingStateLoss();
                    } else {
                        // Until the last response arrives, the dialog shows progress as responses
                        // received out of requests sent.
                        setProgressMessage(String.format(Locale.getDefault(), getString(R.string.sended_following_requests), responseCount, requestCount, good, wrong));
                    }
                }
            }
        };
        // Registered for the whole life of the screen, so follow responses that arrive while the
        // user is away are still counted.
        IntentFilter intentFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_BEQBE_CONTACTS_FROM_PHONE");
        intentFilter.addAction("com.tortedex.beqbe.services.action.FOLLOW_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, intentFilter);

        // Whether already granted or granted through the system prompt, the result reaches
        // onRequestPermissionsResult with request code 77, and that is what starts the contacts
        // lookup.
        requestPermissionIfNeeded(READ_CONTACTS, 77);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is closed while the screen is hidden. The receiver stays registered, so
        // responses arriving meanwhile are still counted.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for code 77 are handled, the code used both here and in
        // showPermissionRationale.
        if (requestCode != 77) {
            return;
        }
        if (grantResults.length > 0) {
            // On API 23 and up, a refusal either explains the need and offers to ask again, or,
            // when the system will not show the prompt, closes the screen with a message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(grantResults[0])) {

                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    showPermissionRationale();
                } else {
                    // Permission denied with checking "Do not ask again" or perhaps you have already declined the permission before.
                    Toast.makeText(this, R.string.read_contacts_permission_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            // With the permission granted, the stored contact emails are handed to the service.
            // Its answer comes back as the GET_BEQBE_CONTACTS_FROM_PHONE broadcast.
            if(isPermissionGranted(grantResults[0])) {
                MyIntentService.startCheckPhoneContacts(this, ContactStore.getInstance(this).getEmails());
            }
        }
    }

    private void openInviteContacts() {
        Intent openInviteContactsIntent = new Intent(ContactsActivity.this, InviteContactsActivity.class);
        // With FLAG_ACTIVITY_NO_HISTORY, the invite screen is not kept in the back stack once the
        // user leaves it. finish removes this screen too.
        openInviteContactsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(openInviteContactsIntent);
        finish();
    }

    /**
     * Toggles the selection of every friend together; a null or empty list does nothing. The loop
     * walks a copy and sets the flag on the element found at the same index in the live list.
     */
    void selectAll() {
        if(friends != null && !friends.isEmpty()) {
            allSelected = !allSelected;
            Friends oldFriends = new Friends(friends);

            for(Friend friend : oldFriends) {
                int index = friends.indexOf(friend);
                Friend realFriend = friends.get(index);
                realFriend.selected = allSelected;
            }

            // selectedCount is reset to match, so later single taps go on counting from a correct
            // total.
            if(allSelected) {
                selectedCount = friends.size();
            } else {
                selectedCount = 0;
            }
            friendsAdapter.notifyItemRangeChanged(0, friends.size());
        }
    }

    /**
     * Bound to the skip button: the user moves on to the invite screen without following anyone.
     */
    void skipAddingFriends() {
        openInviteContacts();
    }

    @Override
    public void onConfirmed() {
        openInviteContacts();
    }

    /**
     * Utility method to check whether the supplied permission can be requested
     * by this application, and if it needs to be requested.
     *
     * @param permission The permission to be checked
     * @param requestCode ID to identify the request the result
     */
    protected void requestPermissionIfNeeded(@NonNull String permission, int requestCode) {
        int permissionState = androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(),
                permission);
        // When the permission is already held, no prompt is shown. The result callback is invoked
        // directly with the checked state, so both paths end in the same handler.
        if (isPermissionGranted(permissionState)) {
            // Permission is already granted. Simulate a grant result
            onRequestPermissionsResult(requestCode,
                    new String[]{permission},
                    new int[]{permissionState});
            return;
        }
        // Below API 23 nothing is requested when the check fails, so the contacts lookup does not
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    protected boolean isPermissionGranted(int permissionState) {
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Displays an explanation to the user about why the app needs the permission
     */
    private void showPermissionRationale() {
        // Cancel closes the screen. OK asks again with the same request code 77, so the answer
        // returns to onRequestPermissionsResult.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{READ_CONTACTS},77);
                        }
                        break;
                }
            }
        };
        String msg = getString(R.string.explicacion_permiso_camara);
        showConfirmDialog(msg, dialogClickListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener dialogClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, dialogClickListener);
        builder.setNegativeButton(R.string.cancel, dialogClickListener);
        builder.create().show();
    }

    /**
     * Sends one follow request per selected friend whose id is not 0. Each request adds one to
     * requestCount, which the receiver compares with the responses it counts.
     */
    void startFollowingUsers() {
        showProgressDialog(getString(R.string.siguiendo_usuarios));

        for(Friend friend : friends) {
            if(friend.id != 0 && friend.selected) {
                requestCount++;
                MyIntentService.startFollowUser(this, friend.id);
            }
        }

        // When nothing was sent, no response will ever close the dialog, so it is dismissed here
        // and the invite screen opens at once.
        if(requestCount == 0) {
            dismissProgressDialog();
            openInviteContacts();
        }
    }

    private void addFriends(Friends friends) {
        // A null or empty result changes nothing, so the "no users" state stays as it is.
        if(friends == null || friends.isEmpty()) {
            return;
        }

        sendInvites.setVisibility(View.VISIBLE);
        noUsersFound.setVisibility(View.INVISIBLE);

        // An empty list simply takes every incoming friend in order.
        if(this.friends.size() == 0) {
            this.friends.addAll(friends);
            friendsAdapter.notifyItemRangeInserted(0, friends.size());
        } else {
            Friends newFriends = new Friends();
            boolean found;
            // Otherwise an incoming friend is kept only if no listed friend has the same id, and
            // the new ones are put at the top. For example, with ids {1, 2} listed and {2, 3}
            // arrived, friend 3 is inserted at position 0.
            for(Friend newFriend : friends) {
                found = false;
                for(Friend oldFriend : this.friends) {
                    if(newFriend.id == oldFriend.id) {
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    newFriends.add(newFriend);
                }
            }
            this.friends.addAll(0, newFriends);
            friendsAdapter.notifyItemRangeInserted(0, newFriends.size());
        }
    }
}
