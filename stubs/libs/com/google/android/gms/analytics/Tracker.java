/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics.java): keeps every hit it is sent,
 * in order, instead of reporting it.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sent = new ArrayList<>();

    public void send(Map<String, String> params) {
        sent.add(params);
    }
}
