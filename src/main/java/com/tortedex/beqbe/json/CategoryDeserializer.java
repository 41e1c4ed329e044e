/*
 * Maps one JSON object onto a Category with a fresh Gson that has no custom deserializers, so
 * registering this class for Category does not make the call recurse into itself. Input that is
 * not an object throws from getAsJsonObject.
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.Category;

import java.lang.reflect.Type;

public class CategoryDeserializer implements JsonDeserializer<Category> {
	
	@Override
	public Category deserialize (JsonElement json, Type type,
			JsonDeserializationContext context)
			throws JsonParseException {
		
		JsonObject jsonObject = json.getAsJsonObject();
		
		return (new Gson()).fromJson ( jsonObject, Category.class );
	}
	
}
