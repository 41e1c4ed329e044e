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
import java.util.Iterator;

/**
 * Builds a LibraryRecords collection from a top-level array, keeping the array order. An empty
 * array gives an empty collection.
 */
public class LibraryRecordsDeserializer implements JsonDeserializer<LibraryRecords>{

    @Override
    public LibraryRecords deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        LibraryRecords records;
        JsonArray jsonArray = json.getAsJsonArray();
        records = new LibraryRecords();
        if(jsonArray != null) {
            for (Iterator<JsonElement> iterator = jsonArray.iterator(); iterator.hasNext(); ) {
                JsonElement jsonElement = iterator.next();
                // Every element must be an object, so a null or primitive entry aborts the whole
                // parse.
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // Uses a fresh Gson per element, so registered adapters are not applied to
                // individual records.
                Gson gson = new Gson();
                LibraryRecord record = gson.fromJson(jsonObject, LibraryRecord.class);
                records.add(record);
            }
        }
        return records;
    }
}
