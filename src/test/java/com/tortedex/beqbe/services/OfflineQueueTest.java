package com.tortedex.beqbe.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.tortedex.beqbe.Device;
import com.tortedex.beqbe.Host;
import com.tortedex.beqbe.controllers.PendingCubeStore;
import com.tortedex.beqbe.controllers.PendingRequestController;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Ingredient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private void connectivityReturns() {
        Device.online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void workDoneOfflineIsSentWhenConnectivityReturns() throws Exception {
        BackendServer backend = Device.signedIn();
        Device.online(false);
        Cube cube = new Cube();
        cube.name = "Sin conexión";
        Ingredient text = new Ingredient();
        text.kind = "text";
        text.text = "escrito en el avión";
        cube.ingredients.add(text);
        CubeActionsIntentService.startCreateCube(app, cube);
        CubeActionsIntentService.startDeleteCube(app, 204);
        Host.runStartedServices();
        assertEquals(1, PendingCubeStore.getInstance(app).getCubes().size());
        assertEquals(1, PendingRequestController.getInstance(app).getPendingRequests().size());
        assertNull(backend.find("cubes", "name", "Sin conexión"));

        connectivityReturns();
        Host.runStartedServices();
        assertEquals("escrito en el avión", backend.find("cubes", "name", "Sin conexión")
                .getAsJsonArray("ingredients").get(0).getAsJsonObject().get("text").getAsString());
        assertNull(backend.find("cubes", "id", 204));
        assertEquals(0, PendingCubeStore.getInstance(app).getCubes().size());
        assertEquals(0, PendingRequestController.getInstance(app).getPendingRequests().size());
    }

    @Test
    public void connectivityChangesResendOnlyAMinuteApartAndThreeTimesInARow() throws Exception {
        Device.signedIn();
        connectivityReturns();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        connectivityReturns();
        assertNull("a second change within 54 s sends nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        app.getSharedPreferences("PENDING_RETRIES", Context.MODE_PRIVATE).edit().putInt("retries", 3).putLong("last_retry", 0).commit();
        connectivityReturns();
        assertNull("after three retries the counter starts over", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        app.getSharedPreferences("PENDING_RETRIES", Context.MODE_PRIVATE).edit().putLong("last_retry", 0).commit();
        connectivityReturns();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
