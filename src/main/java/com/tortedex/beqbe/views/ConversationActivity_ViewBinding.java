/*
 * Connects ConversationActivity to its inflated layout and disconnects it again in unbind. The
 * constructor looks up the message list, title text and message input by id and stores them in the
 * activity's fields. It then gives the back and send buttons debounced click listeners that call
 * goBack and sendMessage. unbind clears those fields and listeners, and a second call throws
 * IllegalStateException.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class ConversationActivity_ViewBinding implements Unbinder {
    private ConversationActivity target;
    /**
     * Held only so unbind can detach this button's listener; backBtnView serves the back button
     * the same way.
     */
    private View sendMessageView;
    private View backBtnView;

    public ConversationActivity_ViewBinding(final ConversationActivity target, View source) {
        this.target = target;
        // Butter Knife's required lookups fail with an exception naming the field when the id is
        // missing or the view has the wrong type, so binding stops at the first gap.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.alertsRecyclerView, "field 'recyclerView'", RecyclerView.class);
        target.titleConv = Utils.findRequiredViewAsType(source, R.id.textView, "field 'titleConv'", TextView.class);
        target.messageEditTxt = Utils.findRequiredViewAsType(source, R.id.messageEditText, "field 'messageEditTxt'", EditText.class);
        View view = Utils.findRequiredView(source, R.id.backBtn, "method 'goBack'");
        this.backBtnView = view;
        // Butter Knife's debouncing listener drops rapid repeated clicks, so one tap calls goBack
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.goBack();
            }
        });
        View view2 = Utils.findRequiredView(source, R.id.sendMessage, "method 'sendMessage'");
        this.sendMessageView = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.sendMessage();
            }
        });
    }

    @Override
    public void unbind() {
        // The target is copied to a local before the field is nulled, so the activity's fields can
        // still be cleared after the binding is marked as unbound.
        ConversationActivity bound_target_copy = this.target;
        if (bound_target_copy == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        bound_target_copy.recyclerView = null;
        bound_target_copy.titleConv = null;
        bound_target_copy.messageEditTxt = null;
        // Removing the listeners drops the anonymous classes that refer to the activity.
        this.backBtnView.setOnClickListener(null);
        this.backBtnView = null;
        this.sendMessageView.setOnClickListener(null);
        this.sendMessageView = null;
    }
}
