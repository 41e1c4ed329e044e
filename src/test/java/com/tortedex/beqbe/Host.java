package com.tortedex.beqbe;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stub.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests: runs the services the app started, as Android would. */
public class Host {
    /**
     * Runs every IntentService started so far, and those they start, idling the main looper between
     * them. The backend stand-in is started first, so the services never reach the real addresses.
     */
    public static void runStartedServices() throws Exception {
        BackendServer.startForTests();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) return;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
        throw new IllegalStateException("services keep starting services");
    }
}
