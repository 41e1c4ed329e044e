/*
 * Keeps cubes awaiting processing in a lazily loaded singleton backed by pending_qubes.json.
 * addPendingCube appends a cube unless one with the same id is already present, and removeCube
 * drops every cube with a given id. Both save through saveCubes, which writes the list unsorted
 * and replaces the cache.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;
import com.tortedex.beqbe.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class PendingCubeStore {

    private static PendingCubeStore instance;
    private Cubes cubes;
    private File file;

    private PendingCubeStore(Context context) {
        if (file == null)
            file = new File(context.getFilesDir(), "pending_qubes.json");
        if (file.exists())
            cubes = loadPendingCubes();
    }

    public static PendingCubeStore getInstance(Context context) {
        if (instance == null)
            instance = new PendingCubeStore(context);

        return instance;
    }

    /**
     * A missing file yields an empty list. A parse failure deletes the file and returns an empty
     * list, so the next save starts a new file.
     */
    private Cubes loadPendingCubes() {

        Cubes cubes = new Cubes();
        FileReader fr = null;

        try {
            fr = new FileReader(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return cubes;
        }

        JsonReader reader = new JsonReader(fr);
        reader.setLenient(true);
        try {
            cubes = new Gson().fromJson(reader, Cubes.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            file.delete();
            return new Cubes();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cubes;
    }

    public Cubes getCubes() {
        if (cubes == null || cubes.isEmpty())
            cubes = loadPendingCubes();

        return cubes;
    }

    /**
     * Keeps every cube whose id differs. The result is saved even when nothing matched, so an
     * empty list is written when no cubes could be loaded.
     */
    public void removeCube(Cube aCube) {
        Cubes theCubes = getCubes();
        Cubes updatedCubes = new Cubes();
        if (theCubes != null && !theCubes.isEmpty()) {
            for (Cube cube : theCubes) {
                if (cube.id != aCube.id) {
                    updatedCubes.add(cube);
                }
            }
        }
        saveCubes(updatedCubes);
    }

    private void saveCubes(Cubes aCubes) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileUtils.writeJsonToFile(file, aCubes);
        cubes = aCubes;
    }

    /**
     * Checks for a duplicate by id and otherwise appends at the end; saveCubes does not sort, so
     * insertion order is kept. Example: ids [4,9] with id 9 added return without saving, while id
     * 5 gives [4,9,5].
     */
    public void addPendingCube(Cube aPendingCube) {
        Cubes theCubes = getCubes();
        if (theCubes == null) theCubes = new Cubes();
        if (!theCubes.isEmpty()) {
            // Iterates the cached field; whenever theCubes is non-empty, getCubes has just
            // returned that same field.
            for (Cube pendingCube : cubes) {
                if (pendingCube.id == aPendingCube.id) {
                    return;
                }
            }
        }
        theCubes.add(aPendingCube);
        saveCubes(theCubes);
    }
}
