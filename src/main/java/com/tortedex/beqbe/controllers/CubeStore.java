/*
 * Keeps the user's cubes in a lazily loaded singleton cache backed by my_cubes.json. Additions and
 * updates read the list through getCubes and then call saveCubes, which sorts by Cube's natural
 * order, writes the file and replaces the cache. findCube searches only the cache and never loads
 * it.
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
import java.util.Collections;

public class CubeStore {

    private static CubeStore instance;
    private Cubes cubes;
    private File file;

    private CubeStore(Context context) {
        if (file == null)
            file = new File(context.getFilesDir(), "my_cubes.json");
        if (file.exists())
            cubes = loadCubes();
    }

    public static CubeStore getInstance(Context context) {
        if (instance == null)
            instance = new CubeStore(context);

        return instance;
    }

    /**
     * Returns a new empty list both when the file cannot be opened and when parsing fails, instead
     * of falling back to the cached list.
     */
    private Cubes loadCubes() {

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
            return new Cubes();
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only after a successful parse; on a parse failure the catch returns once the
        // finally has closed the reader.
        try {
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cubes;
    }

    public Cubes getCubes() {
        if (cubes == null || cubes.isEmpty())
            cubes = loadCubes();

        return cubes;
    }

    /**
     * Reads only the cached field and returns the first cube with the id. It gives null when the
     * cache is null or empty, even if the file holds cubes that have not been loaded.
     */
    public Cube findCube(int id) {

        if (cubes == null || cubes.isEmpty())
            return null;

        for (Cube cube : cubes) {
            if (cube.id == id) {
                return cube;
            }
        }

        return null;
    }

    public void addCube(Cube aCube) {
        Cubes theCubes = getCubes();
        if (theCubes == null) theCubes = new Cubes();
        // Index 0 puts the cube first, but saveCubes sorts the list, so its final place follows
        // Cube's ordering.
        theCubes.add(0, aCube);
        saveCubes(theCubes);
    }

    private void saveCubes(Cubes aCubes) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Collections.sort(aCubes);
        FileUtils.writeJsonToFile(file, aCubes);
        cubes = aCubes;
    }

    /**
     * Replaces every cube whose id matches with updatedCube. When the list is empty the cube is
     * added as the only entry, but a non-empty list with no match does not gain it. Example: ids
     * [1,2] with an update for id 3 save [1,2] unchanged.
     */
    public void updateCube(Cube updatedCube) {
        Cubes myCubes = getCubes();

        Cubes updated = new Cubes();
        if (myCubes == null)
            myCubes = new Cubes();

        if (myCubes.isEmpty())
            updated.add(0, updatedCube);
        else {
            for (Cube cube : myCubes) {
                if (cube.id == updatedCube.id)
                    updated.add(updatedCube);
                else
                    updated.add(cube);
            }
        }
        saveCubes(updated);
    }
}
