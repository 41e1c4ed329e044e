/*
 * Opens the cube or profile that an incoming link points to. onCreate reads the link's path, asks
 * MyIntentService to look up the slug, and waits behind a progress dialog. The reply comes back as
 * a local broadcast, which the receiver turns into a launch of the cube or profile screen before
 * finishing. The receiver is registered only between onResume and onPause, and the answered flag
 * lets onRestart repeat a lookup whose reply came while the screen was away. Links with no data or
 * no code close the activity at once.
 */
package com.tortedex.beqbe.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.services.MyIntentService;

import java.util.List;

public class DeepLinksActivity extends ProgressDialogActivity {

    private BroadcastReceiver deepLinkReceiver;
    /**
     * Set on the first reply of either action, error replies included; while it stays false,
     * onRestart repeats the lookup.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgressDialog("");

        // On false the activity is already finishing and deepLinkReceiver stays null.
        if (!lookForCodes()) {
            return;
        }

        deepLinkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An error reply dismisses the dialog and shows a toast but does not call finish,
                // so the activity stays open with nothing to show.
                dismissProgressDialog();
                answered = true;
                if ("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_cubo, Toast.LENGTH_SHORT).show();
                    } else {
                        Cube cube = (Cube) intent.getSerializableExtra("com.tortedex.beqbe.CUBE");
                        // A success reply without a cube extra returns here, which leaves the
                        // activity open and starts no other screen.
                        if (cube == null) return;

                        Intent openCube = new Intent(DeepLinksActivity.this, CubeActivityWebView.class);
                        openCube.putExtra("com.tortedex.beqbe.CUBE_ID", cube.id);
                        openCube.putExtra("com.tortedex.beqbe.CUBE", cube);
                        startActivity(openCube);
                        finish();
                    }
                } else if ("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("com.tortedex.beqbe.ERROR", false)) {
                        Toast.makeText(context, R.string.error_obtener_perfil, Toast.LENGTH_SHORT).show();
                    } else {
                        int userId = intent.getIntExtra("com.tortedex.beqbe.USER_ID", 0);
                        // 0 is the default for a missing extra, so it is treated as no profile.
                        if (userId == 0) return;

                        // The reply's id is compared with the one stored under the same key in
                        // MyApp_Settings. The own profile opens ProfileActivityMain without a user
                        // id, and any other profile opens OtherProfileActivity with the id.
                        boolean isMe = userId == getSharedPreferences("MyApp_Settings", MODE_PRIVATE).getInt("com.tortedex.beqbe.USER_ID", 0);
                        Intent openProfile;
                        if (!isMe) {
                            openProfile = new Intent(DeepLinksActivity.this, OtherProfileActivity.class);
                            openProfile.putExtra("com.tortedex.beqbe.USER_ID", userId);
                        } else {
                            openProfile = new Intent(DeepLinksActivity.this, ProfileActivityMain.class);
                        }
                        openProfile.putExtra("com.tortedex.beqbe.IS_MINE", isMe);
                        startActivity(openProfile);
                        finish();
                    }
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(deepLinkReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both lookup actions share one filter, so onReceive tells each reply apart by its action.
        IntentFilter deepLinksFilter = new IntentFilter("com.tortedex.beqbe.services.action.GET_PROFILE_BYSLUG");
        deepLinksFilter.addAction("com.tortedex.beqbe.services.action.GET_CUBE_BYSLUG");
        LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, deepLinksFilter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An answer that came while the screen was away found no receiver, so a link still
        // unanswered is looked up again.
        if (deepLinkReceiver != null && !answered) {
            showProgressDialog("");
            lookForCodes();
        }
    }

    // cuando se pausa o se cierra, se quita ventana modal
    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
    }

    // devuelve false si no hay código en el enlace y la actividad se cierra
    private boolean lookForCodes() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            cancelAndExit();
            return false;
        }
        List<String> segments = data.getPathSegments();
        // A link with no path, such as only a host, or a bare /p carries no code.
        if (segments.size() == 0 || (segments.size() == 1 && "p".equals(segments.get(0)))) {
            cancelAndExit();
            return false;
        }
        // The first path segment is either the profile marker "p" or a cube slug.
        String code = segments.get(0);

        // Links of the form /p/<slug> open a profile. Any other first segment is itself the cube
        // slug.
        if ("p".equals(code)) {
            // For example, /p/xyz gives the segments ["p", "xyz"] and looks up profile "xyz"; any
            // later segments are ignored.
            MyIntentService.startGetProfileBySlug(this, data.getPathSegments().get(1));
        } else {
            // For example, /abc gives ["abc"] and looks up the cube with slug "abc".
            MyIntentService.startGetCubeBySlug(this, code);
        }
        return true;
    }

    /**
     * Used when the link has nothing to look up; it hides the dialog before finishing.
     */
    private void cancelAndExit() {
        dismissProgressDialog();
        finish();
    }
}
