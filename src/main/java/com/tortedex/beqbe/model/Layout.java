/*
 * Holds a layout's id, gap count, name, picture and template strings, as Serializable data.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Layout implements Serializable {

    public long id;
    public int gaps;
    public String name;
    public String picture;
    public String template;
}
