/*
 * Maps one JSON object onto a LibraryRecord through a fresh Gson, whose default field mapping
 * cannot call back into this deserializer. Input that is not an object throws.
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.LibraryRecord;

import java.lang.reflect.Type;

public class LibraryRecordDeserializer implements JsonDeserializer<LibraryRecord>{

    @Override
    public LibraryRecord deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();
        Gson gson = new Gson();
        return gson.fromJson(jsonObject, LibraryRecord.class);
    }
}
