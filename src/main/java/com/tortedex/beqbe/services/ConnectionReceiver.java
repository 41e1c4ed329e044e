/*
 * Reacts to connectivity-change broadcasts once a network is connected or connecting. It asks
 * CubeActionsIntentService to send pending work and limits how often that happens with a counter
 * and a timestamp kept in the PENDING_RETRIES preferences.
 */
package com.tortedex.beqbe.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (null == action || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == cm) {
            return;
        }

        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!isConnected) {
            // No connection
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("PENDING_RETRIES", Context.MODE_PRIVATE);
        long currentTime = System.currentTimeMillis();
        // Defaults to 0, so the first connected broadcast always passes the 54-second check.
        long retryTime = preferences.getLong("last_retry", 0);
        SharedPreferences.Editor editor = preferences.edit();

        int retries = preferences.getInt("retries", 0);
        // Send pending only if fewer than 3 retries were made and the last one occurred more than 54 seconds ago
        if (retries < 3 && retryTime + 54000 < currentTime) {
            // Example: three sends, each at least 54 seconds apart, raise retries to 3. The next
            // broadcast sends nothing and resets the counter to 0, so sending can resume on the
            // broadcast after that.
            CubeActionsIntentService.startSendPending(context);
            retries += 1;
            retryTime = System.currentTimeMillis();
            editor.putLong("last_retry", retryTime);
        } else {
            // The retry counter is reset whenever no retry is made
            retries = 0;
        }
        editor.putInt("retries", retries);
        editor.apply();
    }
}
