/*
 * Serializable wrapper around a single Gallery, one element of a Galleries list.
 */
package com.tortedex.beqbe.model;

import java.io.Serializable;

public class GalleryItem implements Serializable {
    public Gallery gallery;
}
