/*
 * Connects the contacts screen's layout to ContactsActivity. The constructor looks up each
 * required view by id under the given root and stores it in the activity's fields. It also
 * attaches click listeners that call selectAll, startFollowingUsers and skipAddingFriends. The
 * views with listeners are also kept here, so unbind can detach those listeners and clear the
 * activity's fields, after which the binding holds no activity.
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

/**
 * Holds the activity and the three clickable views until unbind is called.
 */
public class ContactsActivity_ViewBinding implements Unbinder {
  private ContactsActivity targetActivity;

  private View btnSelectView;

  private View sendInvitesView;

  private View skipView;

  public ContactsActivity_ViewBinding(ContactsActivity target, View view) {
    targetActivity = target;

    // The required-view lookups fail with an exception naming the field when the id is missing
    // from the layout, so a layout change shows up at bind time.
    target.recyclerView = Utils.findRequiredViewAsType(view, R.id.contacts_recycler, "field 'recyclerView'", RecyclerView.class);
    View view2 = Utils.findRequiredView(view, R.id.btnSelect, "field 'btnSelect' and method 'selectAll'");
    target.btnSelect = Utils.castView(view2, R.id.btnSelect, "field 'btnSelect'", AppCompatButton.class);
    btnSelectView = view2;
    // DebouncingOnClickListener drops a click that comes right after another, so a quick double
    // tap does not run selectAll twice.
    view2.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectAll();
      }
    });
    View view3 = Utils.findRequiredView(view, R.id.sendInvites, "field 'sendInvites' and method 'startFollowingUsers'");
    target.sendInvites = Utils.castView(view3, R.id.sendInvites, "field 'sendInvites'", AppCompatImageButton.class);
    sendInvitesView = view3;
    view3.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startFollowingUsers();
      }
    });
    target.noUsersFound = Utils.findRequiredViewAsType(view, R.id.no_users_found, "field 'noUsersFound'", TextView.class);
    // The skip button has no field in the activity; it is only kept here so its listener can be
    // removed.
    View view4 = Utils.findRequiredView(view, R.id.btnSaltar, "method 'skipAddingFriends'");
    skipView = view4;
    view4.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipAddingFriends();
      }
    });
  }

  @Override
  public void unbind() {
    ContactsActivity target = targetActivity;
    // A second unbind throws, because targetActivity is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    targetActivity = null;

    target.recyclerView = null;
    target.btnSelect = null;
    target.sendInvites = null;
    target.noUsersFound = null;

    // Removing the listeners means the views no longer hold callbacks into the activity.
    btnSelectView.setOnClickListener(null);
    btnSelectView = null;
    sendInvitesView.setOnClickListener(null);
    sendInvitesView = null;
    skipView.setOnClickListener(null);
    skipView = null;
  }
}
