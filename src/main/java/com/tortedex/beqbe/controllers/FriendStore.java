/*
 * Keeps one cached friends list backed by beqbe_friends.json in the app's files directory.
 * getFriends reloads from disk whenever the cache is null or empty. saveFriends writes the file
 * and adopts the given list. findFriendById searches whatever getFriends returns.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Friend;
import com.tortedex.beqbe.model.Friends;
import com.tortedex.beqbe.utils.JsonFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FriendStore {

    private File friendsFile;
    private Friends friends;

    /**
     * Single instance; the Context from the first call fixes the file location.
     */
    private static FriendStore instance = null;


    private FriendStore(Context context) {
        if (friendsFile == null) {
            friendsFile = new File(context.getFilesDir(), "beqbe_friends.json");
        }

        // Without a file, the cache stays null until a save happens or a later getFriends finds
        // the file.
        if (friendsFile.exists()) {
            friends = loadFriends();
        }
    }

    public static FriendStore getInstance(Context context) {
        if (instance == null)
            instance = new FriendStore(context);

        return instance;
    }

    /**
     * Returns null when the file is missing. On malformed JSON it keeps the cached list instead of
     * the empty one built here.
     */
    private Friends loadFriends() {
        Friends result = new Friends();
        boolean error = false;

        FileReader reader = null;
        try {
            reader = new FileReader(friendsFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        JsonReader jReader = new JsonReader(reader);
        jReader.setLenient(true); // Eliminate some errors

        try {
            result = new Gson().fromJson(jReader, Friends.class);
        }
        catch (JsonSyntaxException ex) {
            error = true;
            ex.printStackTrace();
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

        if (error) result = friends;

        return result;

    }

    public Friends getFriends() {
        // An empty cache counts as unloaded, so each call then reads the file again.
        if (this.friends == null || this.friends.isEmpty()) {
            this.friends = loadFriends();
        }
        return this.friends;
    }

    public void saveFriends(Friends friends) {
        if (!friendsFile.exists()) {
            try {
                friendsFile.createNewFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        JsonFileUtils.writeJson(friendsFile, friends);
        // The caller's list object becomes the cache.
        this.friends = friends;
    }

    /**
     * Linear scan that returns the first friend whose user_id matches. Returns null when nothing
     * could be loaded or no friend matches.
     */
    public Friend findFriendById(int id) {
        Friends friends = getFriends();
        if (friends == null)
            return null;
        for (Friend friend: friends) {
            if (friend.user_id == id) {
                return friend;
            }
        }
        return null;
    }
}
