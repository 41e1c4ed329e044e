/*
 * Reads and writes a category tree stored as JSON in the app's files directory, with no in-memory
 * copy, so every getCategory call parses the file again. findCategory walks the tree depth first
 * and reports a miss with the Category.EMPTY sentinel rather than null.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.utils.JsonFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class CategoryStore {

    private final File categoriesFile;

    private static CategoryStore instance = null;

    private CategoryStore(Context context) {
        categoriesFile = new File(context.getFilesDir(), "categories.json");
    }

    public static CategoryStore getInstance(Context context) {
        if (instance == null)
            instance = new CategoryStore(context);

        return instance;
    }

    /**
     * A missing file and JSON that fails to parse both return the empty Categories built here.
     */
    public Categories loadCategories() {
        Categories result = new Categories();

        FileReader reader = null;
        try {
            reader = new FileReader(categoriesFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return result;
        }
        JsonReader jReader = new JsonReader(reader);

        try {
            result = new Gson().fromJson(jReader, Categories.class);
        } catch (JsonParseException exception) {
            exception.printStackTrace();
        }
        // Closing the JsonReader also closes the FileReader beneath it.
        try {
            jReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public Category getCategory(int id) {
        Categories categories = loadCategories();
        return findCategory(categories, id);
    }

    /**
     * Each level checks its own entries, then checks every child and recurses into that child's
     * children, so all depths are searched. Every children list must be non-null. Example: A(1)
     * holds B(2), which holds C(7); a search for 7 passes A and B, recurses into [C] and returns
     * C.
     */
    public Category findCategory(List<Category> list, int categoryId) {

        for (Category current : list) {
            if (current.id == categoryId) {
                return current;
            }
            // Search on subcategories
            for (Category child : current.children) {
                if (child.id == categoryId) {
                    return child;
                } else {
                    Category grandChild = findCategory(child.children, categoryId);
                    // EMPTY means that subtree had no match, so the search moves on to the next
                    // sibling.
                    if (!grandChild.equals(Category.EMPTY)) {
                        return grandChild;
                    }
                }
            }
        }
        return Category.EMPTY;
    }

    /**
     * Nothing is cached, so the next load reads exactly what was written here.
     */
    public void saveCategories(Categories categories) {
        if (!categoriesFile.exists()) {
            try {
                categoriesFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        JsonFileUtils.writeJson(categoriesFile, categories);
    }
}
