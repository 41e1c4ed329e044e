/*
 * Inflates a floating, draggable joystick menu into the given container, binds its buttons with
 * ButterKnife and keeps its position inside bounds stored in the JOYSTICK_POS preferences. A
 * JoystickTouchListener on the closed icon reports drags to onMove, which clamps them to the
 * bounds and writes the layout margins, and reports taps to onTap, which toggles the open state. A
 * one-shot layout listener derives the bounds once the menu is measured, stores them and then
 * calls restoreCubePosition, while saveCubePosition writes the position back. Opening shows the
 * buttons and per-button badges, and closing hides them and shows a combined unread count. Button
 * handlers do nothing while the menu is closed and report clicked ids to an optional
 * ButtonListener.
 */
package com.tortedex.beqbe.controllers;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.tortedex.beqbe.helpers.JoystickTouchListener;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.itemtouch.DimensionListener;
import com.tortedex.beqbe.services.MyIntentService;
import com.tortedex.beqbe.utils.FileUtils;
import com.tortedex.beqbe.views.AlertsActivity;
import com.tortedex.beqbe.views.ConversationsActivity;
import com.tortedex.beqbe.views.ProfileActivityMain;
import com.tortedex.beqbe.views.ProfileBaseActivity;
import com.tortedex.beqbe.views.ProgressDialogActivity;
import com.tortedex.beqbe.views.SearchActivity;

public class CubeMenuController implements DimensionListener {

    private final ProgressDialogActivity activity;
    private FrameLayout rootLayout;
    @BindView(R.id.buttons_parent_rel)
    RelativeLayout relLay;
    @BindView(R.id.closed_joystick)
    AppCompatImageButton closedJoystick;
    @BindView(R.id.open_joystick)
    AppCompatImageView openJoystick;
    @Nullable
    @BindView(R.id.messages_badge)
    TextView msgsBadge;
    @BindView(R.id.alerts_badge)
    TextView alertsBadge;
    @Nullable
    @BindView(R.id.external_badge)
    TextView externalBadge;
    private Type type;

    private ButtonListener buttonListener;
    /**
     * Margins of relLay in pixels, mirrored to cube_top and cube_left; -777777 means no position
     * yet, and setJoystickOpen leaves the margins untouched while either current value still holds
     * it.
     */
    private int currentTop = -777777;
    private int currentLeft = -777777;
    /**
     * Last values written by saveCubePosition, compared against the current ones so an unchanged
     * position causes no write.
     */
    private int savedTop = -777777;
    private int savedLeft = -777777;
    private boolean joystickOpen = false;

    /**
     * Drag bounds for the margins. They stay 0 until the layout listener or restoreCubePosition
     * sets them, so a drag before then clamps both margins to 0.
     */
    private int maxTop = 0;
    private int minTop = 0;
    private int maxLeft = 0;
    private int minLeft = 0;
    /**
     * Screen size in pixels, with the action bar height taken off screenHeight; both feed the
     * bounds and the on-screen correction in setJoystickOpen.
     */
    public final int screenWidth;
    public final int screenHeight;

    @SuppressLint("ClickableViewAccessibility")
    public CubeMenuController(ProgressDialogActivity activity, ViewGroup container, Type type) {
        // Inflated with attachToRoot false and added to the container explicitly below, so result
        // is the inflated root rather than the container.
        View result = activity.getLayoutInflater().inflate(R.layout.element_joystick_no_messages, container, false);
        rootLayout = result.findViewById(R.id.relParentCube);
        this.type = type;
        container.addView(result);

        // Both branches set the same 8 dp elevation so the menu sits above its siblings in the
        // container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rootLayout.setElevation(FileUtils.dpToPx(8.0));
        } else {
            ViewCompat.setElevation(rootLayout, FileUtils.dpToPx(8.0));
        }

        // Binding must come before any use of relLay, the joystick views or the badges below,
        // which are null until then; activity is set next because refreshJoystickIcon needs it.
        ButterKnife.bind(this, result);
        this.activity = activity;

        refreshJoystickIcon();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        // Taking off the action bar height places the bottom limit used by maxTop and by
        // setJoystickOpen that much higher than the display height.
        screenHeight = (size.y - FileUtils.getActionBarHeight(activity));

        // Touches on the closed icon drag the whole relLay through onMove and toggle the menu
        // through onTap.
        closedJoystick.setOnTouchListener(new JoystickTouchListener(this, relLay));
        registerLayoutListener();

        // Matches the buttons to the open icon as inflated; the setJoystickOpen(false) call at the
        // end sets the final state.
        setButtonsVisibility(openJoystick.getVisibility());

        // Asks MyIntentService to fetch alerts and conversations when the menu is created.
        MyIntentService.startGetAlerts(activity, 1);
        MyIntentService.startGetConversations(activity, 1);

        // start with the joystick closed
        setJoystickOpen(false);
    }

    private void hideExternalBadge() {
        if (externalBadge != null) {
            externalBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the user's own profile; REORDER_TO_FRONT brings an existing profile activity forward
     * instead of stacking another when the host is already a profile screen.
     */
    private void startProfileActivity() {
        Intent intent = new Intent(activity, ProfileActivityMain.class);
        intent.putExtra("com.tortedex.beqbe.IS_MINE", true);
        if (activity instanceof ProfileBaseActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        activity.startActivity(intent);
    }

    /**
     *  Once the joystick is laid out, computes its movement bounds and stores them in the
     *  JOYSTICK_POS preferences. They are recomputed when missing, stored by an older version
     *  or when the joystick width differs from the stored one.
     */
    private void registerLayoutListener() {
        relLay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override  // Ensure you call it only once :
            public void onGlobalLayout() {
                // Removed at the first callback so the bounds are derived once per controller,
                // even though global layout fires repeatedly.
                relLay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Here you can get the size :)
                SharedPreferences ps = activity.getSharedPreferences("JOYSTICK_POS",
                        android.content.Context.MODE_PRIVATE);
                int storedMinTop = ps.getInt("min_top", -777);
                int storedMinLeft = ps.getInt("min_left", -777);

                int version = ps.getInt("joystick_version", 0);
                int joystickWidth = ps.getInt("joystick_width", -1);

                // -777 is the default for keys never written, so either missing minimum forces a
                // recompute.
                boolean boundsMissing = (storedMinTop == -777 || storedMinLeft == -777);

                // Stored bounds are reused when present, written with version 2 and measured at
                // the same width; this early return skips restoreCubePosition, leaving the restore
                // to other callers.
                if (!boundsMissing && version >= 2 && joystickWidth == relLay.getMeasuredWidth()) {
                    return;
                }

                int height = relLay.getMeasuredHeight();
                int width = relLay.getMeasuredWidth();

                // The bounds let half the joystick leave the screen at the bottom, with fixed dp
                // margins at the top and sides. Example: screenHeight 1800, height 400, width 300
                // and screenWidth 1080 give maxTop 1600; if 45 dp and 10 dp convert to 45 and 10
                // px, minLeft is -150 + 45 = -105 and maxLeft is 1080 - 150 - 10 = 920.
                maxTop = screenHeight - (height / 2);
                minTop = FileUtils.dpToPx(-44.0);

                minLeft = -1 * (width / 2) + FileUtils.dpToPx(45.0);
                maxLeft = screenWidth - (width / 2) - FileUtils.dpToPx(10.0);

                SharedPreferences.Editor spe = ps.edit();
                spe.putInt("min_top", minTop);
                spe.putInt("max_top", maxTop);
                spe.putInt("min_left", minLeft);
                spe.putInt("max_left", maxLeft);
                // Default position with the joystick's bottom-right corner on the screen corner,
                // e.g. 1800 - 400 = 1400 and 1080 - 300 = 780; restoreCubePosition falls back to
                // it when no position was saved.
                spe.putInt("orig_top",screenHeight-height);
                spe.putInt("orig_left",screenWidth-width);
                spe.putInt("joystick_height", height);
                spe.putInt("joystick_width", width);
                spe.putInt("joystick_version", 2);
                // apply updates the in-memory preferences at once, so restoreCubePosition below
                // already reads the new bounds while the disk write happens later.
                spe.apply();

                // apply the stored position now that the bounds are known
                restoreCubePosition();
            }
        });
    }

    private void refreshJoystickIcon() {
        openJoystick.setImageDrawable(ContextCompat.getDrawable(activity, type.getJoystickResource()));
    }

    /**
     * Sums unread alerts and unread conversations for the badge shown with the closed icon; a sum
     * of 0 or less hides it.
     */
    private void updateExternalBadge() {
        int unreadCount = AlertStore.getInstance(activity).getUnreadCount() + ConversationStore.getInstance(activity).countUnread(activity);

        if (externalBadge != null) {
            if (unreadCount > 0) {
                externalBadge.setText(String.valueOf(unreadCount));
                externalBadge.setVisibility(View.VISIBLE);
            } else {
                externalBadge.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Like the other button handlers apart from the closed icon's, this ignores clicks while the
     * open icon is hidden.
     */
    @OnClick(R.id.btn_back)
    void onBtnBackCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        // The listener is told before onBackPressed, which may finish the activity.
        if (buttonListener != null) {
            buttonListener.onButtonClicked(R.id.btn_back);
        }

        activity.onBackPressed();
    }

    @OnClick(R.id.btn_close)
    void onBtnCloseCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        // The menu closes before the listener is told, so the listener sees the closed state.
        setJoystickOpen(false);

        if (buttonListener != null) {
            buttonListener.onButtonClicked(R.id.btn_close);
        }
    }

    @OnClick(R.id.btn_left)
    void onBtnLeftCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        if (buttonListener != null) {
            buttonListener.onButtonClicked(R.id.btn_left);
        }
    }

    @OnClick(R.id.closed_joystick)
    void onBtnOpenCLicked() {
        setJoystickOpen(true);
    }

    @OnClick(R.id.btn_profile)
    void onBtnProfileCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        // On the own-profile type nothing is launched, and when logged out the login dialog is
        // shown instead; the listener is notified in every case that passes the open check.
        if (type != Type.USER_PROFILE) {
            if (checkLoggedIn(true)) {
                startProfileActivity();
            }
        }

        if (buttonListener != null) {
            buttonListener.onButtonClicked(R.id.btn_profile);
        }
    }

    @OnClick(R.id.btn_search)
    void onBtnSearchCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        // Unlike the profile button, the listener is notified only when a search screen is
        // actually started, so on the SEARCH type the click is dropped entirely.
        if (type != Type.SEARCH) {
            Intent intent = new Intent(activity, SearchActivity.class);
            activity.startActivity(intent);

            if (buttonListener != null) {
                buttonListener.onButtonClicked(R.id.btn_search);
            }
        }
    }

    @OnClick(R.id.btn_top)
    void onBtnTopCLicked() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        // The top button starts nothing itself; it is forwarded to the listener except on the four
        // listed types, where it is ignored.
        if (type != Type.SEARCH && type != Type.HOME &&
                type != Type.OTHER_CUBE_NO_USER &&
                type != Type.OTHER_PROFILE_NO_USER) {
            if (buttonListener != null) {
                buttonListener.onButtonClicked(R.id.btn_top);
            }
        }
    }

    @OnClick(R.id.btn_alerts)
    void startActivityAlerts() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        // Logged-out users get the login dialog; REORDER_TO_FRONT reuses an existing alerts screen
        // when the host is one. The listener is notified either way.
        if (checkLoggedIn(true)) {
            Intent intent = new Intent(activity, AlertsActivity.class);
            if (activity instanceof AlertsActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            activity.startActivity(intent);
        }

        if (buttonListener != null) {
            buttonListener.onButtonClicked(R.id.btn_alerts);
        }
    }

    @Optional
    @OnClick(R.id.btn_msgs)
    void startActivityConvs() {
        if (openJoystick.getVisibility() != View.VISIBLE) {
            // Joystick is closed
            return;
        }

        if (checkLoggedIn(true)) {
            Intent intent = new Intent(activity, ConversationsActivity.class);
            if (activity instanceof ConversationsActivity) {
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
            activity.startActivity(intent);
        }

        if (buttonListener != null) {
            buttonListener.onButtonClicked(R.id.btn_msgs);
        }
    }

    /**
     * Persists the current margins only when they differ from the last saved ones; savedTop and
     * savedLeft start at -777777, so the first call after a position is set writes.
     */
    public void saveCubePosition() {
        if (savedLeft != currentLeft || savedTop != currentTop) {
            savedLeft = currentLeft;
            savedTop = currentTop;

            SharedPreferences ps = activity.getSharedPreferences("JOYSTICK_POS",
                    android.content.Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = ps.edit();
            spe.putInt("cube_top", currentTop);
            spe.putInt("cube_left", currentLeft);
            spe.apply();
        }
    }

    /**
     * Changing the type swaps the open icon at once and changes which button clicks act from then
     * on.
     */
    public void setType(Type type) {
        this.type = type;
        refreshJoystickIcon();
    }

    /**
     * Loads stored bounds when both minimums exist and otherwise keeps those in memory, then
     * clamps the saved cube_top and cube_left into them. Example: a saved top of 2000 with maxTop
     * 1600 gives 1600.
     */
    public void restoreCubePosition() {
        SharedPreferences ps = activity.getSharedPreferences("JOYSTICK_POS",
                android.content.Context.MODE_PRIVATE);
        int min_top = ps.getInt("min_top", -777);
        int min_left = ps.getInt("min_left", -777);

        if (min_top != -777 && min_left != -777) {
            // values from onLayout are valid...
            minTop = ps.getInt("min_top", -777);
            maxTop = ps.getInt("max_top", -777);
            minLeft = ps.getInt("min_left", -777);
            maxLeft = ps.getInt("max_left", -777);
        }

        // With no saved position, orig_top is used, or minTop when that key is missing too.
        if (ps.getInt("cube_top", -777777) == -777777) {
            currentTop = ps.getInt("orig_top", minTop);
        } else {
            if (ps.getInt("cube_top", -777777) < minTop) {
                currentTop = minTop;
            } else if (ps.getInt("cube_top", -777777) > maxTop) {
                currentTop = maxTop;
            } else {
                currentTop = ps.getInt("cube_top", -777777);
            }
        }

        if (ps.getInt("cube_left", -777777) == -777777) {
            currentLeft = ps.getInt("orig_left", minLeft);
        } else {
            if (ps.getInt("cube_left", -777777) < minLeft) {
                currentLeft = minLeft;
            } else if (ps.getInt("cube_left", -777777) > maxLeft) {
                currentLeft = maxLeft;
            } else {
                currentLeft = ps.getInt("cube_left", -777777);
            }
        }

        // The cast assumes relLay sits in a FrameLayout, as JoystickTouchListener also does.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) relLay.getLayoutParams();
        lParams.topMargin = currentTop;
        lParams.leftMargin = currentLeft;
        relLay.setLayoutParams(lParams);
    }

    public void hideLayout() {
        relLay.setVisibility(View.INVISIBLE);
    }

    public void showLayout() {
        relLay.setVisibility(View.VISIBLE);
    }

    public void setButtonListener(ButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    /**
     * Toggles between the open menu and the closed icon, fixes the margins and updates the badges.
     * When opening, the laid-out edges decide the margins; before the first layout they are all 0,
     * so both margins become 0.
     */
    public void setJoystickOpen(boolean isOpen) {
        this.joystickOpen = isOpen;
        int topMargin = currentTop;
        int leftMargin = currentLeft;
        int openVisibility = View.GONE;
        int closedVisibility = View.VISIBLE;

        if (isOpen) {
            int bottom = relLay.getBottom();
            int right = relLay.getRight();
            int top = relLay.getTop();
            int left = relLay.getLeft();
            // keep the opened joystick on screen
            SharedPreferences ps = activity.getSharedPreferences("JOYSTICK_POS",
                    android.content.Context.MODE_PRIVATE);
            // Touching the top edge pins the margin to 0 for this opening only, because currentTop
            // is kept and closing restores it. Crossing the bottom edge moves the joystick up and
            // makes that the new currentTop; for example, screenHeight 1800 with a stored height
            // of 400 gives topMargin 1400.
            if (top <= 0) {
                topMargin = 0;
            } else if (bottom >= screenHeight) {
                // joystick reaches below the bottom edge
                if (ps.getInt("joystick_height", 0) > 0) {
                    topMargin = screenHeight - ps.getInt("joystick_height", 0);
                } else if (relLay.getMeasuredHeight() > 0) {
                    topMargin = (screenHeight - relLay.getMeasuredHeight());
                } else {
                    topMargin = currentTop;
                }
                currentTop = topMargin;
            } else {
                topMargin = currentTop;
            }
            // likewise
            if (left <= 0) {
                leftMargin = 0;
            } else if (right >= screenWidth) {
                if (ps.getInt("joystick_width", 0) > 0) {
                    leftMargin = (screenWidth - ps.getInt("joystick_width", 0));
                } else if (relLay.getMeasuredWidth() > 0) {
                    leftMargin = (screenWidth - relLay.getMeasuredWidth());
                } else {
                    leftMargin = currentLeft;
                }
                currentLeft = leftMargin;
            } else {
                leftMargin = currentLeft;
            }

            // Update the badge counts for alerts & messages
            if (checkLoggedIn(false)) {
                int noAlerts = AlertStore.getInstance(activity).getUnreadCount();
                if (noAlerts > 0) {
                    alertsBadge.setText(String.valueOf(noAlerts));
                    alertsBadge.setVisibility(View.VISIBLE);
                } else {
                    alertsBadge.setVisibility(View.GONE);
                }

                int noMessages = ConversationStore.getInstance(activity).countUnread(activity);
                if (noMessages > 0 && msgsBadge != null) {
                    msgsBadge.setText(String.valueOf(noMessages));
                    msgsBadge.setVisibility(View.VISIBLE);
                } else if (msgsBadge != null) {
                    msgsBadge.setVisibility(View.GONE);
                }

                // The combined badge is hidden while the per-button badges are shown.
                hideExternalBadge();
            }

            openVisibility = View.VISIBLE;
            closedVisibility = View.GONE;
        } else {
            // hide the messages badge...
            if (msgsBadge != null) {
                msgsBadge.setVisibility(View.GONE);
            }
            alertsBadge.setVisibility(View.GONE);

            // The closed state shows the combined unread count on the external badge instead.
            updateExternalBadge();
        }

        // Margins are applied only once both are known; the constructor's call meets -777777 and
        // leaves placement to the layout listener.
        if (leftMargin != -777777 && topMargin != -777777) {
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) relLay.getLayoutParams();
            lParams.topMargin = topMargin;
            lParams.leftMargin = leftMargin;
            relLay.setLayoutParams(lParams);
        }

        openJoystick.setVisibility(openVisibility);
        closedJoystick.setVisibility(closedVisibility);

        // The buttons take the open icon's visibility, so they show only while the menu is open.
        setButtonsVisibility(openJoystick.getVisibility());
    }

    /**
     * Checks if there are Auth. Token and User ID stored in SharedPreferences.
     * If not and pleaseLog is set, shows the 'Please login' dialog.
     *
     * @return True if logged in
     */
    private boolean checkLoggedIn(boolean pleaseLog) {
        SharedPreferences sp = activity.getSharedPreferences("MyApp_Settings",
                android.content.Context.MODE_PRIVATE);
        int userId = sp.getInt("com.tortedex.beqbe.USER_ID", 0);
        String authToken = sp.getString("auth_token", null);

        // Logged in means a nonzero stored user id and a non-empty token.
        boolean result = userId != 0 && !TextUtils.isEmpty(authToken);

        if (!result && pleaseLog) {
            NoticeDialog dialog = NoticeDialog.newInstance(R.string.need_login_title, R.string.need_login_msg);
            dialog.show(activity.getSupportFragmentManager(), "log in");
        }

        return result;
    }

    /**
     * btn_msgs may be missing from the layout, so it alone is null-checked.
     */
    private void setButtonsVisibility(int visibility) {
        rootLayout.findViewById(R.id.btn_alerts).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_search).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_profile).setVisibility(visibility);
        rootLayout.findViewById(R.id.btn_back).setVisibility(visibility);
        if (rootLayout.findViewById(R.id.btn_msgs) != null) {
            rootLayout.findViewById(R.id.btn_msgs).setVisibility(visibility);
        }
    }

    @Override
    public void onTap() {
        // A tap reported by JoystickTouchListener flips the open state.
        setJoystickOpen(!joystickOpen);
    }

    @Override
    public void onMove(int top, int left) {
        Log.d("CubeNewLay top: ", top + "");
        Log.d("CubeNewLay left: ", left + "");
        // Clamps the dragged margins into the bounds and then applies them; for example, top 1700
        // with maxTop 1600 becomes 1600, and left -300 with minLeft -105 becomes -105.
        if (top < minTop) {
            currentTop = minTop;
        } else if (top > maxTop) {
            currentTop = maxTop;
        } else {
            currentTop = top;
        }

        if (left < minLeft) {
            currentLeft = minLeft;
        } else if (left > maxLeft) {
            currentLeft = maxLeft;
        } else {
            currentLeft = left;
        }

        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) relLay.getLayoutParams();
        lParams.leftMargin = currentLeft;
        lParams.topMargin = currentTop;

        relLay.setLayoutParams(lParams);
    }

    /**
     * Selects the open-joystick drawable and which buttons act; the two NO_USER types share one
     * drawable.
     */
    public enum Type {
        HOME(R.drawable.joystick_open_no_messages_01),
        SEARCH(R.drawable.joystick_open_no_messages_02),
        USER_CUBE(R.drawable.joystick_open_no_messages_03),
        OTHER_CUBE(R.drawable.joystick_open_no_messages_04),
        USER_PROFILE(R.drawable.joystick_open_no_messages_05),
        OTHER_PROFILE(R.drawable.joystick_open_no_messages_06),
        OTHER_CUBE_NO_USER(R.drawable.joystick_open_no_user_no_share),
        OTHER_PROFILE_NO_USER(R.drawable.joystick_open_no_user_no_share);

        private int joystickResource;

        Type(int joystickResource) {
            this.joystickResource = joystickResource;
        }

        public int getJoystickResource() {
            return joystickResource;
        }
    }

    /**
     * Receives the view id of the clicked button, such as R.id.btn_close.
     */
    public interface ButtonListener {
        void onButtonClicked(int selectedItemId);
    }
}
