/*
 * Reads a login or user response into a User, choosing by which member is present, tested in this
 * order: "error", then "user", then "auth_token".
 */
package com.tortedex.beqbe.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.tortedex.beqbe.model.User;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer<User>{

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        User user = new User();
        if(json.getAsJsonObject().has("error")) {
            // An error reply is carried in a User: name holds a fixed marker string and image
            // holds the reply's description text.
            user.name = "com.tortedex.beqbe.ERROR";
            user.image = json.getAsJsonObject().get("description").getAsString();
        } else if(json.getAsJsonObject().has("user")) {
            JsonObject jsonObject = json.getAsJsonObject().get("user").getAsJsonObject();
            if(jsonObject != null) {
                Gson gson = new Gson();
                user = gson.fromJson(jsonObject, User.class);
            }
        } else if(json.getAsJsonObject().has("auth_token")) {
            JsonObject jsonObject = json.getAsJsonObject();
            // Only the token and id are filled here; all other fields keep the values a new User
            // starts with.
            user.auth_token = jsonObject.get("auth_token").getAsString();
            user.id = jsonObject.get("id").getAsInt();
        }
        return user;
    }
}
