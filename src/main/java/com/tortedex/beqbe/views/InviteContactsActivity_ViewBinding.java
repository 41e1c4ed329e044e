/*
 * Created by ButterKnife.bind for InviteContactsActivity. It looks up the recycler, the two
 * buttons and the empty-state text in the layout and assigns them to the activity's fields. Clicks
 * on select, send and skip are routed to selectAll, startSendingInvites and skipAddingFriends, and
 * unbind clears those fields and listeners.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class InviteContactsActivity_ViewBinding implements Unbinder {

    private InviteContactsActivity target;
    private View btnSelectView;
    private View sendInvitesView;
    private View skipView;

    /**
     * Each required lookup throws if the id is missing from the layout, and the quoted text names
     * the field or method in that error. Views with click handlers are kept in fields so unbind
     * can remove their listeners.
     */
    public InviteContactsActivity_ViewBinding(InviteContactsActivity target, View view) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(view, R.id.contacts_recycler, "field 'recyclerView'", RecyclerView.class);
        View btnSelectFound = Utils.findRequiredView(view, R.id.btnSelect, "field 'btnSelect' and method 'selectAll'");
        target.btnSelect = Utils.castView(btnSelectFound, R.id.btnSelect, "field 'btnSelect'", AppCompatButton.class);
        btnSelectView = btnSelectFound;
        // DebouncingOnClickListener ignores rapid repeated clicks, so a quick double tap does not
        // run selectAll twice and toggle the selection back.
        btnSelectFound.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.selectAll();
            }
        });
        View sendInvitesFound = Utils.findRequiredView(view, R.id.sendInvites, "field 'sendInvites' and method 'startSendingInvites'");
        target.sendInvites = Utils.castView(sendInvitesFound, R.id.sendInvites, "field 'sendInvites'", AppCompatImageButton.class);
        sendInvitesView = sendInvitesFound;
        // The same debouncing keeps a double tap from starting two sends.
        sendInvitesFound.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.startSendingInvites();
            }
        });
        target.noUsersFound = Utils.findRequiredViewAsType(view, R.id.no_users_found, "field 'noUsersFound'", TextView.class);
        skipView = Utils.findRequiredView(view, R.id.btnSaltar, "method 'skipAddingFriends'");
        skipView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.skipAddingFriends();
            }
        });
    }

    @Override
    public void unbind() {
        InviteContactsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.recyclerView = null;
        target.btnSelect = null;
        target.sendInvites = null;
        target.noUsersFound = null;

        btnSelectView.setOnClickListener(null);
        btnSelectView = null;
        sendInvitesView.setOnClickListener(null);
        sendInvitesView = null;
        skipView.setOnClickListener(null);
        skipView = null;
    }
}
