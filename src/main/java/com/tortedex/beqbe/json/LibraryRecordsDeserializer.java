/*
 * Turns a JSON array into a LibraryRecords collection, mapping each element with default Gson
 * field binding and appending it in array order. An element that is not an object makes
 * getAsJsonObject throw, and the whole call fails with it rather than skipping that entry.
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.LibraryRecord;
import com.tortedex.beqbe.model.LibraryRecords;

import java.lang.reflect.Type;

public class LibraryRecordsDeserializer implements JsonDeserializer<LibraryRecords>{

    @Override
    public LibraryRecords deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonArray jsonArray = json.getAsJsonArray();
        LibraryRecords records = new LibraryRecords();
        if(jsonArray != null) {
            for (JsonElement jsonElement : jsonArray) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                Gson gson = new Gson();
                LibraryRecord record = gson.fromJson(jsonObject, LibraryRecord.class);
                records.add(record);
            }
        }
        return records;
    }
}
