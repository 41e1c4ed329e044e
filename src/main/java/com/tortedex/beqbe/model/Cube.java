/*
 * Serializable model of one cube record: metadata, counters, thumbnail, boxes, links, listings,
 * galleries, comments, ingredients and related cubes, with a natural ordering by recency. The Gson
 * annotation maps galleries to a differently named JSON key, and the collection fields start
 * empty, so a key absent from the JSON leaves an empty list rather than null. Cubes can nest,
 * since creator, last_friends and creations hold further Cube objects. compareTo lets a Cubes list
 * be sorted with the most recently changed cubes first.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Cube implements Serializable, Comparable<Cube> {

    public String type;
    public int id;
    public int source_id;
    public String slug;
    public String name;
    public String scrape_url;
    public Date updated_at;
    public String description;
    public ArrayList<String> tag_list = new ArrayList<>();
    public ArrayList<Integer> category_ids = new ArrayList<>();
    public String city;
    public String country;

    public int thumbnail_id;
    public Asset thumbnail;

    public List<ListingItems> listings = new ArrayList<>();
    public ArrayList<Box> boxes = new ArrayList<>();
    public ArrayList<Link> links = new ArrayList<>();
    public double average_rating;
    public int ratings_count;
    public int comments_count;
    public boolean draft;
    public boolean verified;
    public int layout_id;
    public Date content_modified_at;
    public boolean saved_by_user;
    public boolean business;
    public int views;
    public int friendships_count;
    public int creations_count;
    public int subscriptions_count;
    /**
     * JSON key "galleries_carrousel" maps to this field.
     */
    @SerializedName("galleries_carrousel")
    public Galleries galleries;
    public List<Cube> last_friends = new ArrayList<>();
    public Date scraped_at;
    public int creator_user_id;
    public int creator_profile_id;
    public List<CommentItem> last_comments = new ArrayList<>();
    public CreatorUser creator_user;
    public Cube creator;
    public List<AttachedCube> similar_qubes = new ArrayList<>();
    public List<Ingredient> ingredients = new ArrayList<>();
    public Banner banner;
    public Layout layout;
    /**
     * Starts at 3 and keeps that value unless the JSON or a caller sets it.
     */
    public int privacy_level = 3;

    // Varios:
    public Cubes creations = new Cubes();
    public Creations creations2 = new Creations();
    public Map<String, Object> profileInfo = new HashMap<>();

    /**
     * Sorts newest first by updated_at; cubes without one come after, newest first by
     * content_modified_at, and cubes with neither date come last.
     */
    @Override
    public int compareTo(Cube o) {
        if (o.updated_at != null && updated_at != null) {
            // Comparing o's date to this one reverses the natural order, so a later updated_at
            // gives a negative result and sorts first.
            return o.updated_at.compareTo(updated_at);
        } else if (o.updated_at != null || updated_at != null) {
            // Exactly one side has updated_at here: if this has it, the result is -1 and this
            // comes first; otherwise 1.
            return updated_at != null ? -1 : 1;
        } else if(o.content_modified_at != null && content_modified_at != null)
            return o.content_modified_at.compareTo(content_modified_at);

        // Reached when neither has updated_at and at most one has content_modified_at; the dated
        // one goes first, and two undated cubes compare as 0.
        return content_modified_at != null ? -1 : o.content_modified_at != null ? 1 : 0;
    }
}
