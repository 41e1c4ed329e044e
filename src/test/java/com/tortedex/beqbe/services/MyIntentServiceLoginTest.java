/*
 * Drives three logins through the login service and checks what the service broadcasts back and
 * what it stores. A local receiver collects each login broadcast in arrival order, so the
 * assertions index the results list in the order the logins were started. Host.runStartedServices
 * executes the queued starts. A wrong password must report an error, an unconfirmed account must
 * get the confirmation text, and neither may leave a token; the valid login stores the token, the
 * user id and the profile held by ProfileController.
 */
package com.tortedex.beqbe.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.controllers.ProfileController;
import com.tortedex.beqbe.creditagricolenx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyIntentServiceLoginTest {

    @Test
    public void loginStoresTokenAndProfileAndReportsErrors() throws Exception {
        // Resetting the backend first keeps accounts and data left by other tests out of this one.
        BackendServer.startForTests().reset();
        Context app = RuntimeEnvironment.getApplication();
        // The receiver appends here, so index 0 is the first login started, 1 the second and 2 the
        // third.
        final List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter("com.bpmsocialmedia.services.action.LOGIN"));
        SharedPreferences prefs = app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE);

        // Both starts are only queued here; neither reaches the backend until runStartedServices
        // runs them.
        MyIntentService.startLogin(app, "ana@example.com", "wrong");
        MyIntentService.startLogin(app, "carla@example.com", "secret3");
        Host.runStartedServices();
        assertEquals(2, results.size());
        // The default is false, so a broadcast without the error extra fails this check.
        assertTrue(results.get(0).getBooleanExtra("com.tortedex.beqbe.ERROR", false));
        assertEquals(app.getString(R.string.confirmation_required), results.get(1).getStringExtra("text"));
        // A null default proves neither failed attempt wrote a token.
        assertNull(prefs.getString("auth_token", null));

        MyIntentService.startLogin(app, "ana@example.com", "secret1");
        Host.runStartedServices();
        // The default is true here, so a missing extra counts as an error and fails the check.
        assertFalse(results.get(2).getBooleanExtra("com.tortedex.beqbe.ERROR", true));
        assertEquals("token-ana", prefs.getString("auth_token", null));
        // A default of 0 separates a stored id of 1 from no stored id at all.
        assertEquals(1, prefs.getInt("com.tortedex.beqbe.USER_ID", 0));
        assertEquals(101, ProfileController.getInstance(app).getProfile().id);
    }
}
