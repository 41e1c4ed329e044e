/*
 * Converts a JSON array into a CubesGrid collection, adding one CubeGrid per element in array
 * order. Every element must be a JSON object or getAsJsonObject throws, and an empty array gives
 * an empty collection.
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.CubeGrid;
import com.tortedex.beqbe.model.CubesGrid;

import java.lang.reflect.Type;

public class CubesGridDeserializer implements JsonDeserializer<CubesGrid> {

    @Override
    public CubesGrid deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonArray jsonArray = json.getAsJsonArray();
        CubesGrid cubes = new CubesGrid();
        if (jsonArray != null) {
            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // A fresh Gson per element uses only default field mapping and ignores any
                // adapters registered elsewhere.
                Gson gson = new Gson();
                cubes.add(gson.fromJson(jsonObject, CubeGrid.class));
            }
        }
        return cubes;
    }
}
