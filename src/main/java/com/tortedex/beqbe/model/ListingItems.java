/*
 * Serializable wrapper that holds a single Listing in its listing field.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class ListingItems implements Serializable{
    public Listing listing;
}
