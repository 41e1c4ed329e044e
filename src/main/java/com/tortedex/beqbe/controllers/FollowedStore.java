/*
 * Caches the list of followed accounts as a lazily loaded singleton backed by following.json,
 * parsed leniently with Gson. getFollowed reloads the file whenever the cache is null or empty,
 * and saveFollowed writes the whole list and then replaces the cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Followeds;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FollowedStore {

    private static FollowedStore instance;
    private Followeds followeds;
    private File file;

    private FollowedStore(Context context) {
        if (file == null)
            file = new File(context.getFilesDir(), "following.json");
        // Preloads only when the file exists; otherwise the cache stays null until getFollowed
        // reads again.
        if (file.exists())
            followeds = loadFollowed();
    }

    public static FollowedStore getInstance(Context context) {
        if (instance == null)
            instance = new FollowedStore(context);

        return instance;
    }

    /**
     * Returns null when the file cannot be opened and the cached list when parsing fails.
     */
    private Followeds loadFollowed() {
        Followeds followeds = new Followeds();
        FileReader fr = null;

        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        JsonReader reader = new JsonReader(fr);
        // Lenient mode lets the parser accept JSON that strict mode would reject.
        reader.setLenient(true);
        try {
            followeds = new Gson().fromJson(reader, Followeds.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // keep the cached list when the file cannot be parsed
            followeds = this.followeds;
        } finally {
            try {
                fr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return followeds;
    }

    public Followeds getFollowed() {
        // An empty list is reread from the file on each call, so a saved empty list costs a read
        // every time.
        if (followeds == null || followeds.isEmpty())
            followeds = loadFollowed();

        return followeds;
    }

    public void saveFollowed(Followeds someFolloweds) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is created first when missing, and the cache is replaced only after the write
        // call returns.
        FileUtils.writeJsonToFile(file, someFolloweds);
        followeds = someFolloweds;
    }
}
