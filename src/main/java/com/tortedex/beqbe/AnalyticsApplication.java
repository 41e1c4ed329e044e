/*
 * Creates one analytics tracker on first request, using the tracking id from string resources, and
 * returns that same instance to every later caller.
 */
package com.tortedex.beqbe;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.tortedex.beqbe.creditagricolenx.R;

/**
 * The application: holds the one analytics tracker the screens share.
 */
public class AnalyticsApplication extends Application {
    private Tracker tracker;

    /**
     * Synchronized so two threads can't both see null and build two trackers.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null)
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        return tracker;
    }
}
