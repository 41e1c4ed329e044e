package com.tortedex.beqbe.controllers;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Grid;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads and writes a cached grid (home grid or a category's grid), one JSON file each.
 */
public class GridController {

    private static GridController instance;

    /**
     * Lazy and unsynchronized, like the other file stores.
     */
    public static GridController getInstance() {
        if (instance == null)
            instance = new GridController();

        return instance;
    }

    /**
     * Null when the file is missing or cannot be parsed.
     */
    public Grid loadGrid(File file) {
        if (!file.exists())
            return null;
        try (FileReader fr = new FileReader(file)) {
            JsonReader reader = new JsonReader(fr);
            // Lenient mode accepts slightly malformed JSON. An empty file makes fromJson return
            // null, which is passed on.
            reader.setLenient(true);
            return new Gson().fromJson(reader, Grid.class);
        } catch (IOException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void saveGrid(Grid grid, File file) {
        FileUtils.writeJsonToFile(file, grid);
    }
}
