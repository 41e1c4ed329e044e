/*
 * Serializable friend entry with ids, name, thumbnail, link and a selection flag.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Friend implements Serializable {
    public int user_id;

    public int id;
    public String name;

    public String thumbnail;
    public boolean selected;
    public String link;
}
