/*
 * Shows the user's alerts: first whatever AlertStore already holds, then a fresh list requested
 * through MyIntentService and delivered back as a local broadcast. The receiver that handles that
 * broadcast is registered only between onResume and onPause. Each Alert is copied into a
 * Conversation row for ConversationsAdapter, while an Alerts list in the same order keeps the full
 * alert for taps. A tap writes the read state back to the store, redraws that row and opens a
 * screen. Pull-to-refresh sends the same request, and the receiver turns the spinner off for both
 * success and error.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tortedex.beqbe.adapters.ConversationsAdapter;
import com.tortedex.beqbe.controllers.AlertStore;
import com.tortedex.beqbe.controllers.CubeMenuController;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.itemtouch.PositionListener;
import com.tortedex.beqbe.itemtouch.SingleTapTouchListener;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.model.Conversation;
import com.tortedex.beqbe.model.Conversations;
import com.tortedex.beqbe.services.MyIntentService;

/**
 * The user's alerts: the stored ones at once, then the backend's through startGetAlerts; pulling
 * the list asks again. An alert has a conversation's shape (conversator, text, date, unread), so
 * its rows are drawn by the conversations adapter. A tap on a row marks the alert read and opens
 * its attached cube, or else its conversator's profile.
 */
public class AlertsActivity extends ProgressDialogActivity implements ControllerHost {

    /**
     * The adapter holds this exact list object from onCreate on, so it is cleared and refilled,
     * never replaced.
     */
    private final Conversations rows = new Conversations();
    /**
     * Kept in the same order as rows, so one adapter position indexes both lists.
     */
    private final Alerts shown = new Alerts();
    private ConversationsAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private CubeMenuController cubeMenuController;
    private BroadcastReceiver receiver;

    /**
     * Both lists are cleared before refilling, so the old and new alerts are never mixed. Only the
     * five fields a row draws are copied into each Conversation.
     */
    private void showAlerts(Alerts alerts) {
        rows.clear();
        shown.clear();
        shown.addAll(alerts);
        for (Alert alert : alerts) {
            Conversation row = new Conversation();
            row.id = alert.id;
            row.conversator = alert.conversator;
            row.text = alert.text;
            row.date = alert.date;
            row.unread = alert.unread;
            rows.add(row);
        }
        // A whole-list refresh is needed because the number of rows may differ from before.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerts);
        swipeRefresh = findViewById(R.id.alertsSwipe);
        RecyclerView recyclerView = findViewById(R.id.alertsRecyclerView);
        adapter = new ConversationsAdapter(rows);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new SingleTapTouchListener(this, recyclerView, new PositionListener() {
            @Override
            public void onItemClick(int position) {
                // The tap position can index shown directly because showAlerts fills shown and
                // rows in the same order.
                Alert alert = shown.get(position);
                alert.unread = false;
                // The read state is persisted so that the next screen built from the stored alerts
                // also shows this alert as read.
                AlertStore.getInstance(AlertsActivity.this).updateAlert(alert);
                // The row is a separate copy of the alert, so its flag must also be changed before
                // the row is redrawn.
                rows.get(position).unread = false;
                adapter.notifyItemChanged(position);
                // An attached cube takes precedence over the profile. If there is neither, the tap
                // only marks the alert read.
                if (!alert.isCubeNull()) {
                    Intent cubeIntent = new Intent(AlertsActivity.this, CubeActivityWebView.class);
                    cubeIntent.putExtra("com.tortedex.beqbe.CUBE_ID", alert.attached_qube.id);
                    startActivity(cubeIntent);
                } else if (alert.conversator != null) {
                    Intent profileIntent = new Intent(AlertsActivity.this, OtherProfileActivity.class);
                    profileIntent.putExtra("com.tortedex.beqbe.IS_MINE", false);
                    profileIntent.putExtra("com.tortedex.beqbe.USER_ID", alert.conversator.user_id);
                    startActivity(profileIntent);
                }
            }
        }));
        // The joystick menu is placed in the swipe layout's parent; getMenuController hands it out
        // as the ControllerHost.
        cubeMenuController = new CubeMenuController(this, (ViewGroup) swipeRefresh.getParent(), CubeMenuController.Type.HOME);

        // A null result leaves the list empty until the broadcast arrives.
        Alerts stored = AlertStore.getInstance(this).getAlerts();
        if (stored != null) {
            showAlerts(stored);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The spinner is stopped before the error check, so it ends whether the request
                // succeeded or failed.
                swipeRefresh.setRefreshing(false);
                if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                    Toast.makeText(context, R.string.error_obtener_alertas, Toast.LENGTH_SHORT).show();
                    return;
                }
                Alerts alerts = (Alerts) intent.getSerializableExtra("alerts");
                // An empty page leaves the stored alerts, as the service does
                if (alerts != null && !alerts.isEmpty()) {
                    showAlerts(alerts);
                }
            }
        };
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MyIntentService.startGetAlerts(AlertsActivity.this, 1);
            }
        });
        // Turning the spinner on in code does not trigger the refresh listener, so the first
        // request is sent explicitly on the next line.
        swipeRefresh.setRefreshing(true);
        MyIntentService.startGetAlerts(this, 1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the joystick's position on pause; onResume restores it with restoreCubePosition.
        cubeMenuController.saveCubePosition();
        cubeMenuController.setJoystickOpen(false);
        // Pairs with the registration in onResume, so replies are handled only while the screen is
        // in front.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        cubeMenuController.restoreCubePosition();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.tortedex.beqbe.services.action.GET_ALERTS"));
    }

    @Override
    public CubeMenuController getMenuController() {
        return cubeMenuController;
    }
}
