/*
 * Converts a JSON array into a Cubes collection, one Cube per element in array order, using plain
 * Gson mapping. Each element must be an object, and an empty array gives an empty collection.
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.Cubes;

import java.lang.reflect.Type;

public class CubesDeserializer implements JsonDeserializer<Cubes>{

    @Override
    public Cubes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonArray jsonArray = json.getAsJsonArray();
        Cubes cubes = new Cubes();
        if(jsonArray != null) {
            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                Gson gson = new Gson();
                // Plain Gson is used, not CubeDeserializer, so that class's "qube" unwrapping and
                // profile_info handling do not apply here.
                cubes.add(gson.fromJson(jsonObject, Cube.class));
            }

        }
        return cubes;
    }
}
