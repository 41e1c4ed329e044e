// Start command (see README): starts the backend stand-in on 127.0.0.1, launches the launcher activity
// (or the one named by -Dactivity) in Robolectric pointed at it, and prints the texts the screen shows.
package com.tortedex.beqbe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        stub.backend.BackendServer.startForTests();
        Robolectric.setupContentProvider(com.facebook.internal.FacebookInitProvider.class,
                "com.tortedex.beqbe.creditagricolenx.FacebookInitProvider");
        Context app = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity", "");
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name.contains(".") ? name : "com.tortedex.beqbe.views." + name);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) System.out.println("-> started " + next.getComponent().getClassName());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
