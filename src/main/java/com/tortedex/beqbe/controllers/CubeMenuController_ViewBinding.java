/*
 * Connects a CubeMenuController to the views of its layout. The constructor finds each view under
 * the given root, stores it in the controller's fields and attaches click listeners that call the
 * controller's handlers. It keeps its own reference to every view that got a listener, so unbind
 * can detach each one. unbind may run only once; afterwards the controller's view fields are null.
 */
package com.tortedex.beqbe.controllers;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tortedex.beqbe.creditagricolenx.R;

public class CubeMenuController_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind uses null here to detect a second call.
   */
  private CubeMenuController target;

  /**
   * The views below are held only so unbind can remove their listeners.
   */
  private View viewClosedJoystick;

  private View viewBtnBack;

  private View viewBtnAlerts;

  private View viewBtnMsgs;

  private View viewBtnClose;

  private View viewBtnProfile;

  private View viewBtnSearch;

  private View viewBtnLeft;

  private View viewBtnTop;

  public CubeMenuController_ViewBinding(final CubeMenuController target, View source) {
    this.target = target;

    // Required lookups throw if the id is absent or the view has a different type. The quoted text
    // names the field or method in that error.
    target.relLay = Utils.findRequiredViewAsType(source, R.id.buttons_parent_rel, "field 'relLay'", RelativeLayout.class);
    View view;
    // This view is both stored in a field and given a listener. It is found once without a type,
    // cast for the field, and the untyped reference is kept for the listener.
    view = Utils.findRequiredView(source, R.id.closed_joystick, "field 'closedJoystick' and method 'onBtnOpenCLicked'");
    target.closedJoystick = Utils.castView(view, R.id.closed_joystick, "field 'closedJoystick'", AppCompatImageButton.class);
    viewClosedJoystick = view;
    // The debouncing listener ignores further clicks until it re-enables itself, so a quick double
    // tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnOpenCLicked();
      }
    });
    target.openJoystick = Utils.findRequiredViewAsType(source, R.id.open_joystick, "field 'openJoystick'", AppCompatImageView.class);
    // Optional lookup: msgsBadge is null in layouts without this view.
    target.msgsBadge = Utils.findOptionalViewAsType(source, R.id.messages_badge, "field 'msgsBadge'", TextView.class);
    target.alertsBadge = Utils.findRequiredViewAsType(source, R.id.alerts_badge, "field 'alertsBadge'", TextView.class);
    target.externalBadge = Utils.findRequiredViewAsType(source, R.id.external_badge, "field 'externalBadge'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBtnBackCLicked'");
    viewBtnBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnBackCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_alerts, "method 'startActivityAlerts'");
    viewBtnAlerts = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.startActivityAlerts();
      }
    });
    // btn_msgs is also optional. When it is absent, no listener is set and viewBtnMsgs stays null,
    // which unbind checks.
    view = source.findViewById(R.id.btn_msgs);
    if (view != null) {
      viewBtnMsgs = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.startActivityConvs();
        }
      });
    }
    view = Utils.findRequiredView(source, R.id.btn_close, "method 'onBtnCloseCLicked'");
    viewBtnClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnCloseCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile, "method 'onBtnProfileCLicked'");
    viewBtnProfile = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnProfileCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onBtnSearchCLicked'");
    viewBtnSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnSearchCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_left, "method 'onBtnLeftCLicked'");
    viewBtnLeft = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnLeftCLicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_top, "method 'onBtnTopCLicked'");
    viewBtnTop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBtnTopCLicked();
      }
    });
  }

  @Override
  public void unbind() {
    CubeMenuController target = this.target;
    // A second unbind fails here instead of touching views that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears the controller's view fields so it no longer holds on to the layout.
    target.relLay = null;
    target.closedJoystick = null;
    target.openJoystick = null;
    target.msgsBadge = null;
    target.alertsBadge = null;
    target.externalBadge = null;

    // Removing each listener drops the anonymous class's reference to the controller.
    viewClosedJoystick.setOnClickListener(null);
    viewClosedJoystick = null;
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewBtnAlerts.setOnClickListener(null);
    viewBtnAlerts = null;
    if (viewBtnMsgs != null) {
      viewBtnMsgs.setOnClickListener(null);
      viewBtnMsgs = null;
    }
    viewBtnClose.setOnClickListener(null);
    viewBtnClose = null;
    viewBtnProfile.setOnClickListener(null);
    viewBtnProfile = null;
    viewBtnSearch.setOnClickListener(null);
    viewBtnSearch = null;
    viewBtnLeft.setOnClickListener(null);
    viewBtnLeft = null;
    viewBtnTop.setOnClickListener(null);
    viewBtnTop = null;
  }
}
