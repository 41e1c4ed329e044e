package com.tortedex.beqbe.model;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * One filter preview: the picture and the filter it shows; without a filter set, the picture is
 * shown as it is.
 */
public class ThumbnailItem {
    public Bitmap image;
    /**
     * Never null by default, and processThumbs calls it without checking.
     */
    public Filter filter = new Filter();
}
