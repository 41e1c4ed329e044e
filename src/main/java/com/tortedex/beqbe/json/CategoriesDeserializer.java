/*
 * Turns a JSON array of category objects into a Categories collection. Each element is mapped with
 * a fresh Gson, and its children list is then filled from the "children" member.
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;

import java.lang.reflect.Type;
import java.util.List;

public class CategoriesDeserializer implements
		JsonDeserializer<Categories> {
	
	@Override
	public Categories deserialize (JsonElement json, Type type,
			JsonDeserializationContext context)
			throws JsonParseException {
		
		JsonArray jsonArray = json.getAsJsonArray();
		Categories categories = new Categories();
		
		if ( jsonArray != null ){
			for (JsonElement jsonElement : jsonArray) {
				
				JsonObject jsonObject = jsonElement.getAsJsonObject();
				
				// A new Gson has none of the registered deserializers, so this maps fields by
				// default and cannot recurse back into this class.
				Category category = (new Gson()).fromJson ( jsonObject,
						Category.class );
				
				// Child categories are parsed separately as a list
				if ( jsonObject.has ( "children" ) ){
					// TypeToken keeps the List<Category> element type that erasure would drop, so
					// the children come back as Category objects and not maps. Deeper levels get
					// the same default mapping.
					Type listType = new TypeToken<List<Category>>() {
					}.getType();
					
					category.children =
							( (new Gson()).fromJson (
									jsonObject.get ( "children" ),
									listType ) );
				}
				
				categories.add ( category );
			}
		}
		
		return categories;
	}
}
