/*
 * Keeps the pending requests as a list in memory and mirrors them to a JSON file in the app's
 * files directory. The list is read from disk only on first access. Adding or removing first goes
 * through getPendingRequests, so the list is loaded, then rewrites the whole file from the current
 * list.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.PendingRequest;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton queue (oldest first) of requests that failed offline, stored in
 * "pending_requests.json". A request is identified by its hash.
 */
public class PendingRequestController {

    private static PendingRequestController instance;
    /**
     * Null until first read. After that it is the one list returned to callers, so changes callers
     * make to it are seen here too.
     */
    private List<PendingRequest> requests;
    private File file;

    private PendingRequestController(Context context) {
        file = new File(context.getFilesDir(), "pending_requests.json");
    }

    public static PendingRequestController getInstance(Context context) {
        if (instance == null)
            instance = new PendingRequestController(context);

        return instance;
    }

    public List<PendingRequest> getPendingRequests() {
        if (requests == null) {
            requests = new ArrayList<>();
            if (file.exists()) {
                try (FileReader fr = new FileReader(file)) {
                    JsonReader reader = new JsonReader(fr);
                    reader.setLenient(true);
                    List<PendingRequest> stored = new Gson().fromJson(reader,
                            new TypeToken<ArrayList<PendingRequest>>() {}.getType());
                    // An empty file gives null from Gson, and a parse error is caught. Either way
                    // the fresh empty list stays, so callers never get null.
                    if (stored != null)
                        requests = stored;
                } catch (IOException | JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return requests;
    }

    public void addPendingRequest(PendingRequest request) {
        getPendingRequests().add(request);
        // The field is safe to use here because the call above has just filled it.
        FileUtils.writeJsonToFile(file, requests);
    }

    public void removePendingRequest(PendingRequest request) {
        List<PendingRequest> list = getPendingRequests();
        for (int i = 0; i < list.size(); i++) {
            // Only the first entry with a matching hash is removed. If none matches, the list is
            // unchanged but is still written.
            if (list.get(i).hash == request.hash) {
                list.remove(i);
                break;
            }
        }
        FileUtils.writeJsonToFile(file, list);
    }
}
