/*
 * Serializable profile record whose hashCode digests its descriptive content, including collage
 * entries, categories and link URLs.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Profile implements Serializable
{
    public int id;
    public String name;
    public String description;
    public int creator_user_id = 0;
    public String url;
    public Date updated_at;
    public boolean admin;
    public boolean verified;
    public String thumbnail = "";
    /**
     * Gson maps the JSON key boxes_collage to this field; it stays null when the key is absent,
     * and hashCode then skips it.
     */
    @SerializedName("boxes_collage")
    public List<String> boxesCollage = null;
    @SerializedName("creations_collage")
    public List<String> creationsCollage = null;
    public int followers_count;
    public int followed_profiles_count;
    /**
     * Starts as an empty list, so hashCode's loop over it runs zero times unless items are added.
     */
    public ArrayList<Integer> category_ids = new ArrayList<>();
    public ArrayList<Link> links = new ArrayList<>();
    @SerializedName("personal_data")
    public PersonalData personalData;
    public String person_type;
    public String locale;
    public boolean business;
    public boolean followed_by_profile;


    /**
     * Combines name, description, thumbnail, url and person_type, then each collage entry,
     * category id and link url in list order; id, counts, dates and flags take no part.
     */
    @Override
    public int hashCode() {
        int result = 7;
        // A null string adds 0; with all five strings null the result is 7*31^5 = 200404057 before
        // the lists are mixed in.
        result = 31 * result + (name == null ? 0 : name.hashCode());
        result = 31 * result + (description == null ? 0 : description.hashCode());
        result = 31 * result + (thumbnail == null ? 0 : thumbnail.hashCode());
        result = 31 * result + (url == null ? 0 : url.hashCode());
        result = 31 * result + (person_type == null ? 0 : person_type.hashCode());

        if (boxesCollage != null) {
            for (String box : boxesCollage) {
                result = 31 * result + (box == null ? 0 : box.hashCode());
            }
        }

        if (creationsCollage != null) {
            for (String creation : creationsCollage) {
                result = 31 * result + (creation == null ? 0 : creation.hashCode());
            }
        }

        for (Integer cat : category_ids) {
            result = 31 * result + cat;
        }

        for (Link link : links) {
            result = 31 * result + (link.url == null ? 0 : link.url.hashCode());
        }

        return result;
    }
}
