/*
 * Pairs a numeric id with a URL string, as Serializable data.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class Link implements Serializable {

    public int id;
    public String url;
}
