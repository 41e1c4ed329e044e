/*
 * Keeps the user's creations in a lazily loaded singleton cache backed by creations.json, parsed
 * leniently with Gson. Each change reads the list through getCreations, builds a new or modified
 * list and passes it to saveCreations. saveCreations sorts the list by Creation's natural order,
 * rewrites the file and replaces the cache. assignId gives an id to the first creation still
 * carrying id 0, and updateCreation copies a Cube's name and privacy onto the creation with the
 * same id.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Creation;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;

public class CreationStore {
    private static CreationStore instance;
    private Creations creations;
    private File file;

    private CreationStore(Context context) {
        if (file == null)
            file = new File(context.getFilesDir(), "creations.json");
        if (file.exists())
            creations = loadCreations();
    }

    public static CreationStore getInstance(Context context) {
        if (instance == null)
            instance = new CreationStore(context);

        return instance;
    }

    /**
     * Returns null when the file cannot be opened and the cached list when parsing fails, so
     * callers check for null.
     */
    private Creations loadCreations() {
        Creations creations = new Creations();
        FileReader fr = null;

        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        JsonReader reader = new JsonReader(fr);
        reader.setLenient(true);
        try {
            creations = new Gson().fromJson(reader, Creations.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // keep the cached list when the file cannot be parsed
            creations = this.creations;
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
        return creations;
    }

    public Creations getCreations() {
        // An empty cache counts as unloaded and triggers a reread of the file.
        if (creations == null || creations.isEmpty())
            creations = loadCreations();

        return creations;
    }

    public void addCreation(Creation aCreation) {
        Creations creations = getCreations();
        if (creations == null) creations = new Creations();
        // Index 0 puts the creation first, but saveCreations sorts the list, so its final place
        // follows Creation's ordering.
        creations.add(0, aCreation);
        saveCreations(creations);
    }

    /**
     * Edits matching creations in place: is_public becomes true for any privacy_level other than
     * 0, e.g. 2 gives true and 0 gives false. When the list is empty nothing is saved.
     */
    public void updateCreation(Cube aCube) {
        Creations creations = getCreations();

        Creations updatedCreations = new Creations();
        if (creations == null)
            creations = new Creations();

        if (!creations.isEmpty()) {
            for (Creation creation : creations) {
                if (creation.id == aCube.id) {
                    creation.is_public = aCube.privacy_level != 0;
                    creation.name = aCube.name;
                }
                updatedCreations.add(creation);
            }
            saveCreations(updatedCreations);
        }
    }

    public void saveCreations(Creations aCreations) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sorts the caller's list in place before writing, so the list passed in is reordered too.
        Collections.sort(aCreations);
        FileUtils.writeJsonToFile(file, aCreations);
        creations = aCreations;
    }

    /**
     * Only the first creation with id 0 in list order gets the new id, because the assigned flag
     * stops later zero-id entries from matching. Example: ids [12,0,0] with 40 give [12,40,0]
     * before the sort on save. When no list could be loaded, it returns without saving.
     */
    public void assignId(int aCreationId) {
        Creations updated = new Creations();
        Creations creations = getCreations();

        if (creations == null)
            return;

        boolean assigned = false;
        for (Creation creation : creations) {
            if (creation.id == 0 && !assigned) {
                creation.id = aCreationId;
                assigned = true;
            }
            updated.add(creation);
        }
        saveCreations(updated);
    }

    /**
     * Drops every creation with the given id, so duplicates are all removed; an empty list leads
     * to no save.
     */
    public void removeCreation(int aCreationId) {
        Creations creations = getCreations();

        Creations updatedCreations = new Creations();
        if (creations == null)
            creations = new Creations();

        if (!creations.isEmpty()) {
            for (Creation creation : creations) {
                if (creation.id != aCreationId) {
                    updatedCreations.add(creation);
                }
            }
            saveCreations(updatedCreations);
        }
    }
}
