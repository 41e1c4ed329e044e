// Stand-in for the CameraKit library's orientation helper (no registry serves it): reports the device
// orientation as 1 portrait, 2 upside down, 3 landscape turned left, 4 landscape turned right.
package com.flurgle.camerakit;

import android.content.Context;
import android.view.OrientationEventListener;

public abstract class DisplayOrientationDetector {
    private final OrientationEventListener listener;
    private int state;

    public DisplayOrientationDetector(Context context) {
        listener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) return;
                int s = degrees >= 315 || degrees < 45 ? 1 : degrees < 135 ? 4 : degrees < 225 ? 2 : 3;
                if (s != state) {
                    state = s;
                    onDisplayOrientationChanged(s);
                }
            }
        };
    }

    public abstract void onDisplayOrientationChanged(int state);

    public void enable() {
        listener.enable();
    }

    public void disable() {
        listener.disable();
    }
}
