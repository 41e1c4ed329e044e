package com.tortedex.beqbe.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Creations;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads and writes the creations of one box, in a file named after the box.
 */
public class CreationsFileStore {

    private static CreationsFileStore instance;

    /**
     * Lazy and unsynchronized, so this relies on first use from a single thread.
     */
    public static CreationsFileStore getInstance() {
        if (instance == null)
            instance = new CreationsFileStore();

        return instance;
    }

    /**
     * Null when the file is missing or cannot be parsed.
     */
    public Creations loadCreations(File file) {
        // A missing file reads as null, the same as a file that is present but unparseable.
        if (!file.exists())
            return null;
        try (FileReader fr = new FileReader(file)) {
            JsonReader reader = new JsonReader(fr);
            // Lenient mode lets slightly malformed JSON still parse. An empty file gives null.
            reader.setLenient(true);
            return new Gson().fromJson(reader, Creations.class);
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveCreations(Creations creations, File file) {
        FileUtils.writeJsonToFile(file, creations);
    }
}
