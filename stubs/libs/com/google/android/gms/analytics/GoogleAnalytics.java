/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), whose implementation no
 * registry serves: one GoogleAnalytics per application, handing out trackers that keep what they
 * are sent instead of reporting it.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Ignores the tracking ID, unlike the library.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
