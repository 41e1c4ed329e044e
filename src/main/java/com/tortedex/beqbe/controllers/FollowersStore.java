/*
 * Caches the follower list as a lazily loaded singleton backed by followers.json, parsed leniently
 * with Gson. getFollowers reloads the file whenever the cache is null or empty, and saveFollowers
 * writes the whole list and then replaces the cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Followers;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FollowersStore {

    private static FollowersStore instance;
    private Followers followers;
    private File file;

    private FollowersStore(Context context) {
        if (file == null)
            file = new File(context.getFilesDir(), "followers.json");
        // Preloads only when the file exists; otherwise the cache stays null until getFollowers
        // reads again.
        if (file.exists())
            followers = loadFollowers();
    }

    public static FollowersStore getInstance(Context context) {
        if (instance == null)
            instance = new FollowersStore(context);

        return instance;
    }

    /**
     * Returns null when the file cannot be opened and the cached list when parsing fails.
     */
    private Followers loadFollowers() {
        Followers followers = new Followers();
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
            followers = new Gson().fromJson(reader, Followers.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // keep the cached list when the file cannot be parsed
            followers = this.followers;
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
        return followers;
    }

    public Followers getFollowers() {
        // An empty list is reread from the file on each call, so a saved empty list costs a read
        // every time.
        if (followers == null || followers.isEmpty())
            followers = loadFollowers();

        return followers;
    }

    public void saveFollowers(Followers someFollowers) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The file is created first when missing, and the cache is replaced only after the write
        // call returns.
        FileUtils.writeJsonToFile(file, someFollowers);
        followers = someFollowers;
    }
}
