/*
 * Lists contacts that can be invited, lets the user tick them one by one or all at once, and sends
 * the ticked addresses to MyIntentService. The list comes from EmailsResponseStore and is loaded
 * only once READ_CONTACTS is granted, either from onResume or from the permission result. Sending
 * removes the ticked entries from the screen and from the store before the service starts. The
 * service answers through a local broadcast, handled by the receiver set up in onCreate, which
 * shows an error toast or a success dialog whose confirmation finishes the screen.
 */
package com.tortedex.beqbe.views;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.tortedex.beqbe.adapters.InviteContactAdapter;
import com.tortedex.beqbe.controllers.EmailsResponseStore;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.itemtouch.PositionListener;
import com.tortedex.beqbe.itemtouch.SingleTapTouchListener;
import com.tortedex.beqbe.model.EmailsResponse;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener {

    RecyclerView recyclerView;
    AppCompatButton btnSelect;
    AppCompatImageButton sendInvites;
    TextView noUsersFound;

    private InviteContactAdapter adapter;
    /**
     * Each entry's selected flag holds the selection; startSendingInvites reads these flags to
     * split the list.
     */
    private List<EmailsResponse.CanInvite> inviteList;
    private boolean allSelected = false;
    /**
     * Number of entries with selected set, kept in step by taps and selectAll. For example, with 3
     * entries, taps on 3 different rows give 3, which sets allSelected.
     */
    private int selectedCount = 0;

    private BroadcastReceiver contactsReceiver;

    /**
     * Returns true only when the permission is already granted. Otherwise it either shows the
     * explanation dialog or asks the system directly, and returns false in both cases; on a grant
     * the list is then loaded from onRequestPermissionsResult. Request code 77 must match the one
     * checked there.
     */
    private boolean hasContactsPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                showPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 77);
            }
            return false;
        }
        return true;
    }

    /**
     * OK asks for the permission again and Cancel closes the screen. The SDK check is there
     * because the activity's requestPermissions exists only from API 23; below that, permissions
     * are granted at install time.
     */
    private void showPermissionRationale() {
        showConfirmDialog(getString(R.string.explicacion_permiso_camara), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 77);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The results array can be empty when the request is interrupted, so it is checked before
        // index 0 is read. On a denial the explanation is shown again only if the system still
        // allows a rationale; after a permanent denial nothing happens and the list stays
        // unloaded.
        if (requestCode == 77 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    showPermissionRationale();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without the permission the list is loaded after the grant instead.
        if (!hasContactsPermission()) {
            return;
        }

        loadContacts();
    }

    @Override
    public void onConfirmed() {
        finish();
    }

    /**
     * Reads the list from the store and treats null as empty, so the empty-state text is shown.
     * The button label is formatted with the count; for example, 4 entries put 4 into the
     * seleccionar_todos text. A non-empty list gets a fresh adapter and layout manager on each
     * call.
     */
    private void loadContacts() {
        inviteList = EmailsResponseStore.getInstance(this).getCanInviteList();
        if (inviteList == null) {
            inviteList = new ArrayList<>();
        }

        btnSelect.setText(String.format(getString(R.string.seleccionar_todos), inviteList.size()));

        if (inviteList.size() > 0) {
            sendInvites.setVisibility(View.VISIBLE);
            noUsersFound.setVisibility(View.INVISIBLE);
            boolean firstList = adapter == null;
            adapter = new InviteContactAdapter(inviteList);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(llm);
            recyclerView.setAdapter(adapter);

            // The touch listener is added once; loadContacts runs on every resume and after a grant.
            if (firstList) recyclerView.addOnItemTouchListener(new SingleTapTouchListener(this, recyclerView, new PositionListener() {
                @Override
                public void onItemClick(int position) {
                    // Reads inviteList and adapter from the fields at tap time, so after a reload
                    // a tap acts on the newest list and adapter, not the ones present when the
                    // listener was added.
                    EmailsResponse.CanInvite invite = inviteList.get(position);
                    invite.selected = !invite.selected;
                    if (!invite.selected) {
                        selectedCount--;
                    } else {
                        selectedCount++;
                    }
                    // For example, with 3 entries, two taps give 2 of 3 and allSelected stays
                    // false; tapping the third gives 3 == 3, so the next select-all press clears
                    // everything.
                    allSelected = selectedCount == inviteList.size();
                    adapter.notifyItemChanged(position);
                }
            }));
        } else {
            sendInvites.setVisibility(View.INVISIBLE);
            noUsersFound.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Flips allSelected and applies it to every entry. A press selects all unless all are already
     * selected, in which case it clears all; for example, 2 of 5 ticked becomes 5 ticked with
     * selectedCount 5. Does nothing on an empty or unloaded list, and the loop walks a copy of the
     * list.
     */
    void selectAll() {
        if (inviteList == null || inviteList.isEmpty()) {
            return;
        }

        allSelected = !allSelected;
        for (EmailsResponse.CanInvite value : new ArrayList<>(inviteList)) {
            int index = inviteList.indexOf(value);
            inviteList.get(index).selected = allSelected;
        }

        if (allSelected) {
            selectedCount = inviteList.size();
        } else {
            selectedCount = 0;
        }

        adapter.notifyItemRangeChanged(0, inviteList.size());
    }

    void skipAddingFriends() {
        finish();
    }

    /**
     * Splits the list into addresses to send and entries to keep; for example, 5 entries with 2
     * ticked give 2 emails and 3 kept. The list is emptied and refilled with the kept entries in
     * place. The adapter is told that all 5 rows went and 3 came back, and the store is saved with
     * the 3, so sent contacts are not offered again. With nothing ticked the screen just closes;
     * otherwise a progress dialog stays up until the receiver gets the service's answer.
     */
    void startSendingInvites() {
        ArrayList<String> emails = new ArrayList<>();
        List<EmailsResponse.CanInvite> newList = new ArrayList<>();
        int totalList = inviteList.size();
        for (EmailsResponse.CanInvite value : inviteList) {
            if (value.selected) {
                emails.add(value.email);
            } else {
                newList.add(value);
            }
        }

        inviteList.clear();
        if (!newList.isEmpty()) {
            inviteList.addAll(newList);
        }
        adapter.notifyItemRangeRemoved(0, totalList);
        if (!newList.isEmpty()) {
            adapter.notifyItemRangeInserted(0, newList.size());
        }
        EmailsResponseStore.getInstance(this).setCanInviteList(newList);

        if (emails.size() > 0) {
            showProgressDialog("");
            MyIntentService.startSendInvites(this, emails);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);
        ButterKnife.bind(this);
        // Registered here for the whole life of the screen, so a result that arrives while the
        // user is away is still shown.
        contactsReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if ("com.tortedex.beqbe.services.action.SEND_INVITES".equals(action)) {
                    dismissProgressDialog();
                    // A missing extra counts as success.
                    boolean isError = intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false);
                    if (isError) {
                        // On error only a toast is shown and the screen stays open.
                        Toast.makeText(context, R.string.error_sending_invites, Toast.LENGTH_SHORT).show();
                    } else {
                        DialogFragment dialog = NoticeDialog.newInstance(R.string.invites_sended_title, R.string.invites_sended_message, false);
                        // Not cancelable, so leaving the screen goes through onConfirmed, which
                        // finishes the activity. Added even while the screen is stopped, to be seen
                        // on return.
                        dialog.setCancelable(false);
                        // commitAllowingStateLoss lets the transaction go through after
                        // onSaveInstanceState, where commit would throw an IllegalStateException.
                        getSupportFragmentManager().beginTransaction().add(dialog, "CONFIRM_DIALOG").commitAllowingStateLoss();
                    }
                }
            }
        };
        // Only this action reaches the receiver, and because LocalBroadcastManager is used, only
        // broadcasts sent inside the app arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsReceiver, new IntentFilter("com.tortedex.beqbe.services.action.SEND_INVITES"));
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String body, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setMessage(body);
        dialog.setPositiveButton(R.string.ok, listener);
        dialog.setNegativeButton(R.string.cancel, listener);

        dialog.create().show();
    }
}
