/*
 * Serializable gallery with an id and its assets, which are read from the gallery_items key.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Gallery implements Serializable {
    public int id;
    @SerializedName("gallery_items")
    public List<Asset> file_names;


}
