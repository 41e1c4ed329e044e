/*
 * Builds a Cube from either a bare object or one wrapped in a "qube" member, then copies the
 * "profile_info" object into the cube's profileInfo map as string values. A missing or JSON-null
 * wrapped value yields a new, empty Cube rather than null.
 */
package com.tortedex.beqbe.json;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Cube;

import java.lang.reflect.Type;
import java.util.Map;

public class CubeDeserializer implements JsonDeserializer<Cube>{

    @Override
    public Cube deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();
        JsonElement element = jsonObject;
        if (jsonObject.has("qube")) {
            element = json.getAsJsonObject().get("qube");
        }
        Cube cube = new Cube();
        if (element != null && !element.isJsonNull()) {
            JsonObject cubeObject = element.getAsJsonObject();
            cube = (new Gson()).fromJson(cubeObject, Cube.class);
            if (cubeObject.has("profile_info")) {
                try {
                    // Any value that is not a primitive, such as a nested object, makes
                    // getAsString throw. The error is logged, and the entries copied before it
                    // stay in the map.
                    for (Map.Entry<String, JsonElement> entry : cubeObject.getAsJsonObject("profile_info").entrySet())
                        cube.profileInfo.put(entry.getKey(), entry.getValue().getAsString());
                } catch(Exception e) {
                    Log.e("PARSE_ERROR", e.getLocalizedMessage());
                }
            }
        }
        return cube;
    }
}
