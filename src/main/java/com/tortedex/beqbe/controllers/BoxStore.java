/*
 * Keeps a cached list of boxes backed by boxes.json in the app's files directory. getBoxes reloads
 * from disk whenever the cache is null or empty. saveBoxes writes the file and adopts the given
 * list as the cache, unless it equals the cached list.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.BoxesNew;
import com.tortedex.beqbe.utils.JsonFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class BoxStore
{
    private File boxesFile;

    private BoxesNew boxes;

    /**
     * Single instance; the Context given on the first call fixes the file location.
     */
    private static BoxStore instance = null;

    private BoxStore(Context context)
    {
        if(boxesFile == null)
        {
            boxesFile = new File(context.getFilesDir(), "boxes.json");
        }
        if(boxesFile.exists())
        {
            boxes = loadBoxes();
        }
    }

    public static BoxStore getInstance(Context context)
    {
        if (instance == null)
            instance = new BoxStore(context);

        return instance;
    }

    /**
     * A missing file and JSON that fails to parse both produce an empty BoxesNew rather than null
     * or the cached list.
     */
    private BoxesNew loadBoxes()
    {
        BoxesNew result = new BoxesNew();
        FileReader reader = null;

        try
        {
            reader = new FileReader(boxesFile);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return result;
        }
        JsonReader jReader = new JsonReader(reader);
        jReader.setLenient(true); // Eliminate some errors

        try
        {
            result = new Gson().fromJson(jReader, BoxesNew.class);
        } catch (JsonSyntaxException exception)
        {
            exception.printStackTrace();
            result = new BoxesNew();
        } finally
        {
            try
            {
                // Each close is tried separately, so a failure closing one reader still lets the
                // other be closed.
                reader.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                jReader.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return result;

    }

    public BoxesNew getBoxes()
    {
        // An empty cache counts as unloaded, so it triggers a file read on each call.
        if(this.boxes == null || this.boxes.isEmpty())
        {
            this.boxes = loadBoxes();
        }
        return this.boxes;
    }

    public void saveBoxes(BoxesNew boxes)
    {
        // The cached list itself may have been changed in place, so only another, equal list is
        // skipped.
        if(this.boxes != null && this.boxes != boxes && this.boxes.equals(boxes))
            return;
        // A failed create is only logged, and the write is still attempted.
        if(!boxesFile.exists())
        {
            try
            {
                boxesFile.createNewFile();
            } catch(IOException ex)
            {
                ex.printStackTrace();
            }
        }
        JsonFileUtils.writeJson(boxesFile, boxes);
        // The list passed in becomes the cache itself, so later changes made to it in place are
        // visible through getBoxes.
        this.boxes = boxes;
    }
}
