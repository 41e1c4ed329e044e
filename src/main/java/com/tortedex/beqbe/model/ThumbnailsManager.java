/*
 * Gathers filter previews in one static list shared by every caller; processThumbs then hands the
 * batch back with each picture scaled to a square of the thumbnail dimension and filtered, and
 * empties the list for the next batch.
 */
package com.tortedex.beqbe.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.tortedex.beqbe.creditagricolenx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects filter previews and turns each into a thumbnail-sized picture with its filter applied.
 */
public class ThumbnailsManager {

    private static final List<ThumbnailItem> thumbs = new ArrayList<>();

    public static void clearThumbs() {
        thumbs.clear();
    }

    public static void addThumb(ThumbnailItem thumb) {
        thumbs.add(thumb);
    }

    public static List<ThumbnailItem> processThumbs(Context context) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_size);
        List<ThumbnailItem> processed = new ArrayList<>(thumbs);
        thumbs.clear();
        for (ThumbnailItem thumb : processed) {
            // Scaling comes before filtering, so the filter works on the small square; false turns
            // off bilinear filtering while scaling, and the item's image is replaced in place.
            thumb.image = thumb.filter.processFilter(Bitmap.createScaledBitmap(thumb.image, size, size, false));
        }
        return processed;
    }
}
