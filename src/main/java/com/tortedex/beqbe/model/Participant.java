/*
 * Serializable participant whose fields are filled from the profile held by the ProfileController
 * singleton for the given context.
 */
package com.tortedex.beqbe.model;

import android.content.Context;

import com.tortedex.beqbe.controllers.ProfileController;

import java.io.Serializable;

public class Participant implements Serializable{
    public int id;
    public String name;
    public String thumbnail;
    public String link;

    public Participant(Context context) {
        ProfileController prof_ctrl = ProfileController.getInstance(context);
        Profile profile = prof_ctrl.getProfile();
        // The participant id is the profile's creator_user_id, not the profile's own id.
        id = profile.creator_user_id;
        name = profile.name;
        thumbnail = profile.thumbnail;
        link = profile.url;
    }
}
