/*
 * Keeps one process-wide cached list of alerts backed by a JSON file in the app's files directory.
 * Reads go through getAlerts, which reloads from disk whenever the cache is null or empty. Writes
 * go through saveAlerts, which writes the file and then adopts the given list as the cache.
 * addAlert and updateAlert each read the current list, build the changed list and pass it to
 * saveAlerts.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Alert;
import com.tortedex.beqbe.model.Alerts;
import com.tortedex.beqbe.utils.JsonFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class AlertStore {

    private File alertsFile;

    private Alerts alerts;

    /**
     * Created lazily on the first getInstance call; the Context from that call fixes the file
     * location for the life of the process.
     */
    private static AlertStore instance = null;

    private AlertStore(Context context)
    {
        if (alertsFile == null) {
            alertsFile = new File(context.getFilesDir(), "alerts.json");
        }
        // With no file yet, the cache stays null and getAlerts retries the load on every call.
        if(alertsFile.exists()) {
            alerts = getAlerts();
        }
    }

    public static AlertStore getInstance(Context context){
        if (instance == null)
            instance = new AlertStore(context);

        return instance;
    }

    /**
     * Returns null when the file is missing. On malformed JSON it returns the cached list instead
     * of the empty list built here, and that cached list is still null during construction.
     */
    public Alerts loadAlerts() {
        Alerts result = new Alerts();
        boolean err=false;

        FileReader reader = null;
        try {
            reader = new FileReader(alertsFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        JsonReader jReader = new JsonReader(reader);
        jReader.setLenient(true); // Eliminate some errors

        try {
            result = new Gson().fromJson(jReader, Alerts.class);
        } catch (JsonSyntaxException exception) {
            err=true;
            exception.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                jReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (err) result = alerts;

        return result;
    }

    /**
     * Counts alerts whose unread flag is set, and returns 0 when nothing could be loaded.
     */
    public int getUnreadCount() {
        Alerts alerts = getAlerts();
        if (alerts == null)
            return 0;

        int count = 0;
        for (Alert alert: alerts) {
            if (alert.unread)
                count++;
        }
        return count;
    }

    public Alerts getAlerts() {
        // An empty cache counts as unloaded, so an empty list causes a file read on every call.
        if (this.alerts == null || this.alerts.isEmpty()) {
            this.alerts = loadAlerts();
        }
        return this.alerts;
    }

    public void addAlert(Alert alert) {
        Alerts alerts = getAlerts();
        if (alerts == null) {
            alerts = new Alerts();
        }
        // Index 0 keeps the newest alert first: [b, a] plus c is saved as [c, b, a].
        alerts.add(0, alert);
        saveAlerts(alerts);
    }

    public void saveAlerts(Alerts alerts) {
        if (!alertsFile.exists()) {
            try {
                alertsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JsonFileUtils.writeJson(alertsFile, alerts);
        // The caller's list object becomes the cache, so later changes to it show up in getAlerts.
        this.alerts = alerts;
    }

    public void updateAlert(Alert alert) {
        Alerts alerts = getAlerts();
        Alerts new_alerts = new Alerts();
        if (alerts == null) {
            alerts = new Alerts();
        }
        // Each alert with a matching id is replaced in place and order is kept. An unknown id adds
        // nothing, and an empty list saves nothing.
        if (!alerts.isEmpty()) {
            for (Alert a:
                    alerts) {
                if (a.id == (alert.id)) {
                    new_alerts.add(alert);
                } else {
                    new_alerts.add(a);
                }
            }
            saveAlerts(new_alerts);
        }
    }
}
