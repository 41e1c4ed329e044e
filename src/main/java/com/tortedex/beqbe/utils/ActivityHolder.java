/*
 * Lazily creates one shared holder on the first getInstance call and keeps a single Activity
 * reference, which stays null until setActivity stores one.
 */
package com.tortedex.beqbe.utils;

import android.app.Activity;

public class ActivityHolder {
    private static ActivityHolder instance;
    private Activity activity = null;

    private ActivityHolder() {
    }

    public static ActivityHolder getInstance() {
        if(instance == null) {
            instance = new ActivityHolder();
        }
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Replaces any earlier reference; passing null clears it.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
