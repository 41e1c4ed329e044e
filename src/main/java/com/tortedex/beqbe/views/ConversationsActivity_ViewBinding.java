/*
 * Connects ConversationsActivity's two tab labels to their fields and click handlers, and
 * disconnects them in unbind. Each tab is looked up once, cast to TextView for the field, and
 * given a debounced listener that switches the fragment in the container. unbind clears the fields
 * and listeners, and it throws if it is called twice.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class ConversationsActivity_ViewBinding implements Unbinder {
    private ConversationsActivity target;
    private View contactsTabView;
    private View conversationsTabView;

    public ConversationsActivity_ViewBinding(final ConversationsActivity target, View source) {
        this.target = target;
        // One lookup serves both the field and the click handler, so the message names both;
        // castView fails if the view is not a TextView.
        View view = Utils.findRequiredView(source, R.id.textViewContacts, "field 'contactsTab' and method 'goToContactsView'");
        target.contactsTab = Utils.castView(view, R.id.textViewContacts, "field 'contactsTab'", TextView.class);
        this.contactsTabView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goToContactsView();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.textViewConvs, "field 'conversationsTab' and method 'goToConvsView'");
        target.conversationsTab = Utils.castView(view2, R.id.textViewConvs, "field 'conversationsTab'", TextView.class);
        this.conversationsTabView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goToConvsView();
            }
        });
    }

    @Override
    public void unbind() {
        // Copied to a local before the field is nulled, so the tabs can still be cleared after the
        // binding is marked as unbound.
        ConversationsActivity bound_target_copy = this.target;
        if (bound_target_copy == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        bound_target_copy.contactsTab = null;
        bound_target_copy.conversationsTab = null;
        this.contactsTabView.setOnClickListener(null);
        this.contactsTabView = null;
        this.conversationsTabView.setOnClickListener(null);
        this.conversationsTabView = null;
    }
}
