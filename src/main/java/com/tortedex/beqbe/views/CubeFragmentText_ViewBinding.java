/*
 * Connects CubeFragmentText to its inflated layout. The constructor looks up three fields and two
 * buttons by id, routing the save button to createIngText and the cancel button to closeActivity,
 * and unbind reverses all of it. The two button views are kept only so unbind can remove their
 * listeners.
 */
package com.tortedex.beqbe.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class CubeFragmentText_ViewBinding implements Unbinder {
  private CubeFragmentText target;

  private View saveTextBtnView;

  private View cancelTextBtnView;

  public CubeFragmentText_ViewBinding(final CubeFragmentText target, View source) {
    this.target = target;

    View view;
    // Required lookups fail at once, with the quoted description, if an id is missing from the
    // layout or the view has another type.
    target.ingTitle = Utils.findRequiredViewAsType(source, R.id.ingTextTitle, "field 'ingTitle'", TextView.class);
    target.ingText = Utils.findRequiredViewAsType(source, R.id.ingTextCont, "field 'ingText'", TextView.class);
    target.footerParent = Utils.findRequiredViewAsType(source, R.id.footer_parent, "field 'footerParent'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.saveTextBtn, "method 'createIngText'");
    saveTextBtnView = view;
    // The debouncing listener drops a click that arrives before the previous one has been handled,
    // so a burst of taps saves the text once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.createIngText();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancelTextBtn, "method 'closeActivity'");
    cancelTextBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.closeActivity();
      }
    });
  }

  @Override
  public void unbind() {
    CubeFragmentText target = this.target;
    // A second unbind throws, so onDestroyView must call it exactly once per bind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ingTitle = null;
    target.ingText = null;
    target.footerParent = null;

    // Clearing the listeners drops the references from the buttons back to the fragment.
    saveTextBtnView.setOnClickListener(null);
    saveTextBtnView = null;
    cancelTextBtnView.setOnClickListener(null);
    cancelTextBtnView = null;
  }
}
