/*
 * Connects EditIngredientVideoFragment's trimmer and title fields to views in its inflated layout
 * and routes clicks on the delete view to deleteAction. unbind reverses this, and the fragment
 * must call it at most once per binding.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.videotrimmer.K4LVideoTrimmer;

public class EditIngredientVideoFragment_ViewBinding implements Unbinder {
    private EditIngredientVideoFragment target;

    private View delIngredientView;

    public EditIngredientVideoFragment_ViewBinding(final EditIngredientVideoFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the layout lacks the id or the view has another type,
        // so a layout change shows up at bind time.
        target.mVideoTrimmer = Utils.findRequiredViewAsType(source, R.id.timeLine, "field 'mVideoTrimmer'", K4LVideoTrimmer.class);
        target.ingTitleEdit = Utils.findRequiredViewAsType(source, R.id.ingTitleEdit, "field 'ingTitleEdit'", EditText.class);
        // The delete view is kept in delIngredientView so its click listener can be detached in unbind.
        delIngredientView = Utils.findRequiredView(source, R.id.delIngredient, "method 'deleteAction'");
        // DebouncingOnClickListener drops a second click that arrives right after the first, so a
        // double tap gives one delete.
        delIngredientView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.deleteAction();
            }
        });
    }

    @Override
    public void unbind() {
        EditIngredientVideoFragment target = this.target;
        // target is set to null on the first unbind, so a second call throws instead of clearing
        // again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.mVideoTrimmer = null;
            target.ingTitleEdit = null;

            this.delIngredientView.setOnClickListener(null);
            this.delIngredientView = null;
        }
    }
}
