/*
 * Holds one content element with its text, asset and config fields plus local edit flags;
 * instances sort by gap, then by position, and getOriginalUrl builds a file URL from a path.
 */
package com.tortedex.beqbe.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class Ingredient implements Serializable, Comparable<Ingredient> {

    @Expose
    public String kind;
    @Expose
    public String element_type;
    @Expose
    public String title;
    @Expose
    public String text;
    @Expose
    public Asset asset;
    @Expose
    public Date content_modified_at;
    @Expose
    public int element_id;
    @Expose
    public int position;
    @Expose
    public int _destroy;
    @Expose
    public int id ;
    @Expose
    public Configs configs;
    @Expose
    public Map<String, Object> configsMap;

    /**
     * Format template; the file path replaces %s, so "a.jpg" gives ".../api/file/a.jpg". The host
     * is the system property beqbe.files.url when set.
     */
    private String fpUrl = System.getProperty("beqbe.files.url", "https://files.example/") + "api/file/%s";
    /**
     * Returns fpUrl with filePath in place of %s; a null path is formatted as the text null.
     */
    public String getOriginalUrl(String filePath){
        String originalUrl = String.format(fpUrl, filePath);
        return originalUrl;
    }

    public String videoPath;
    public String imgCaption;
    public String imgLink;
    @Expose
    public String filePath;
    public boolean isNew;
    public boolean update;
    public boolean updateTitle;
    public boolean updateMedia;
    public boolean update_position;
    public int positionOld;
    /**
     * A plain data field, separate from Object.hashCode().
     */
    public int hashCode;
    public int adapterPos = 0;
    @Expose
    public int gap = 1;
    @Expose
    public boolean uploaded;

    @Override
    public int compareTo(Ingredient another) {
        if (gap != another.gap) {
            return gap - another.gap;
        }

        return  position - another.position;
    }
}
