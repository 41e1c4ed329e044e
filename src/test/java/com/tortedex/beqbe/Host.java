package com.tortedex.beqbe;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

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
        // Started before anything else, so the services run next find the backend already
        // listening.
        BackendServer.startForTests();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Capped at 50 rounds, so services that keep starting one another fail the test instead of
        // hanging it.
        for (int i = 0; i < 50; i++) {
            // Idling first lets work posted to the main thread queue its service starts before the
            // next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) return;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // Started services that are not IntentServices are taken off the queue and not run.
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            }
        }
        throw new IllegalStateException("services keep starting services");
    }

    /** The merged manifest's Firebase components, and the app FirebaseInitProvider starts with the process. */
    public static void startFirebase() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns early if an app already exists, so a second call in the same process keeps the
        // first app.
        if (!FirebaseApp.getApps(app).isEmpty()) return;
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app.getPackageName();
        discovery.name = "com.google.firebase.components.ComponentDiscoveryService";
        discovery.metaData = new Bundle();
        for (String r : new String[]{"datatransport.TransportRegistrar", "iid.Registrar",
                "installations.FirebaseInstallationsRegistrar", "messaging.FirebaseMessagingRegistrar"})
            discovery.metaData.putString("com.google.firebase.components:com.google.firebase." + r, "com.google.firebase.components.ComponentRegistrar");
        // Registering the discovery service with this metadata lets Firebase's component discovery
        // find the four registrars.
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);
        FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA0000000000000000000000000000000").setProjectId("beqbe-test").setGcmSenderId("1234567890").build());
    }

    /** A new process: the app's singleton stores start empty, as after a restart. */
    public static void forgetStores() throws Exception {
        for (String store : new String[]{"AlertStore", "BoxStore", "CategoryStore", "ContactStore", "ConversationStore",
                "CreationStore", "CubeStore", "EmailsResponseStore", "FollowedStore", "FollowersStore", "FriendStore",
                "PendingCubeStore", "PendingRequestController", "ProfileController"}) {
            // Each store keeps its singleton in a static field named "instance"; a class without
            // it fails with NoSuchFieldException.
            java.lang.reflect.Field f = Class.forName("com.tortedex.beqbe.controllers." + store).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
