/*
 * Notification settings screen with one switch. The switch starts from the enableNotifications
 * preference, which is true when unset. Each toggle stores the new value and subscribes to or
 * unsubscribes from a Firebase Cloud Messaging topic. The screen also hosts the bottom navigation,
 * the cube menu and a toolbar whose left icon returns to MainCubesActivity.
 */
package com.tortedex.beqbe.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tortedex.beqbe.controllers.CategoryStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.dialog.NoticeDialog;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.ActivityHolder;

public class NotificationsActivity extends ProgressDialogActivity implements NoticeDialog.NoticeDialogListener,
        GridDetailView.IndexSelectionListener , ControllerHost {

    private MainNavigationListener bottomNav;
    private SwitchCompat notificationSwitch;

    private CubeMenuController cubeMenu;

    private void updateSwitchFromPrefs(){
        SharedPreferences sharedPrefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        boolean enabled = sharedPrefs.getBoolean("enableNotifications", true);
        setSwitchChecked(enabled);
    }

    /**
     * The preference is written with apply and does not wait for the topic call; the Firebase task
     * only logs when it completes, so the stored value follows the switch whatever the outcome.
     * Calling setChecked with the value the switch already holds does not fire the change listener
     * again, so there is no loop.
     */
    private void saveNotificationSetting(boolean enabled) {
        SharedPreferences sharedPrefs = getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("enableNotifications", enabled);

        String topic = "creditagricolenxbqb";
        if (enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(task -> Log.d("Notifications", "Subscribed to topic: " + topic));
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic).addOnCompleteListener(task -> Log.d("Notifications", "Unsubscribed to topic: " + topic));
        }

        editor.apply();
        setSwitchChecked(enabled);
    }

    public ActivityHolder getActivityHolder() {
        return ActivityHolder.getInstance();
    }

    @Override
    public void onBackPressed() {
        if(bottomNav.isCategoriesExpanded()){
            bottomNav.hideCategories();
        }else{
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivityHolder().setActivity(this);
        setContentView(R.layout.activity_notificaciones);

        // The cube menu is attached to the parent of the notification layout. It is created here
        // because onResume uses it without a null check.
        ViewGroup container = (ViewGroup) findViewById(R.id.notificationParent).getParent();
        setCubeMenuController(new CubeMenuController(this, container, CubeMenuController.Type.USER_PROFILE));

        bottomNav = new MainNavigationListener(this, findViewById(R.id.bottom_navigation_bar), findViewById(R.id.main_categories));
        bottomNav.setCategoryClickListener(this);

        ToolbarView actionBar = new ToolbarView(this, findViewById(R.id.action_bar));
        actionBar.setIconListener(action -> {
            if(action == R.id.left_icon) {
                Intent i = new Intent(this, MainCubesActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing
                // MainCubesActivity in the task, so the user lands back on it rather than on a
                // second copy stacked above this screen; this screen then finishes itself.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
        actionBar.setLeftIcon(R.drawable.ic_logo_beqbe_short);
        actionBar.setTitleRes(R.string.notification_config);


        notificationSwitch = findViewById(R.id.switchNotifications);
        // The switch is set before the listener is attached, so showing the stored value does not
        // resubscribe or rewrite the preference.
        updateSwitchFromPrefs();
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> saveNotificationSetting(isChecked));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Closes any progress dialog so it is not left showing while paused, and saves the cube
        // menu position for onResume.
        dismissProgressDialog();
        if (cubeMenu != null) {
            cubeMenu.saveCubePosition();
            cubeMenu.setJoystickOpen(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        cubeMenu.restoreCubePosition();
    }

    @Override
    public void onConfirmed() {
        // Confirming a NoticeDialog opens HomeActivity without finishing this screen.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenu;
    }

    @Override
    public void onIconClick(int categoryId) {
        // The panel is closed before the category screen opens, and the full Category from
        // CategoryStore is passed as the extra.
        bottomNav.hideCategories();
        Category category = CategoryStore.getInstance(this).getCategory(categoryId);
        Intent intent = new Intent(this, CategoriesActivity.class);
        intent.putExtra("com.tortedex.beqbe.CATEGORY", category);
        startActivity(intent);
    }

    private void setSwitchChecked(boolean isChecked) {
        notificationSwitch.setChecked(isChecked);
    }

    public void setCubeMenuController(CubeMenuController cubeMenu) {
        this.cubeMenu = cubeMenu;
    }
}
