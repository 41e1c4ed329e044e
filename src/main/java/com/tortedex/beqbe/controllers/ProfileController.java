/*
 * Caches one Profile in memory, backed by profile.json in the app's files directory. Reads load
 * the file on demand, saves write the file and then the cache, and clearing drops both.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Singleton cache of the signed-in user's profile, stored in "profile.json".
 */
public class ProfileController {

    private static ProfileController instance;
    private Profile profile;
    private File file;

    private ProfileController(Context context) {
        file = new File(context.getFilesDir(), "profile.json");
    }

    public static ProfileController getInstance(Context context) {
        if (instance == null)
            instance = new ProfileController(context);

        return instance;
    }

    /**
     * Loads the file when nothing is cached; null when there is no stored profile.
     */
    public Profile getProfile() {
        // A failed read leaves the cache null, so the next call tries the file again.
        if (profile == null && file.exists()) {
            try (FileReader fr = new FileReader(file)) {
                JsonReader reader = new JsonReader(fr);
                reader.setLenient(true);
                profile = new Gson().fromJson(reader, Profile.class);
            } catch (IOException | JsonParseException e) {
                e.printStackTrace();
            }
        }
        return profile;
    }

    public void saveProfile(Profile aProfile) {
        FileUtils.writeJsonToFile(file, aProfile);
        // Cached only after writing, so later getProfile calls return this object without
        // rereading the file.
        profile = aProfile;
    }

    public void clearProfile() {
        profile = null;
        // The file is deleted as well, so getProfile doesn't load the old profile back.
        file.delete();
    }
}
