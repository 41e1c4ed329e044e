// Stand-in for the AndroidPhotoFilters library's sample filters (no registry serves it): five colour
// treatments built from saturation, tint and brightness steps.
package com.zomato.photofilters;

import android.graphics.ColorMatrix;

import com.zomato.photofilters.imageprocessors.Filter;

/**
 * The filters here are colour-matrix approximations, while the library's sample filters are built
 * from tone-curve sub-filters, so the resulting colours differ.
 */
public final class SampleFilters {
    private static ColorMatrix saturation(float s) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(s);
        return m;
    }

    private static ColorMatrix scale(float r, float g, float b, float add) {
        return new ColorMatrix(new float[]{r, 0, 0, 0, add, 0, g, 0, 0, add, 0, 0, b, 0, add, 0, 0, 0, 1, 0});
    }

    public static Filter getStarLitFilter() {
        return new Filter().addSubFilter(saturation(1.3f)).addSubFilter(scale(1.1f, 1.1f, 1.2f, 10));
    }

    public static Filter getBlueMessFilter() {
        return new Filter().addSubFilter(saturation(0.8f)).addSubFilter(scale(0.9f, 1f, 1.3f, 0));
    }

    public static Filter getAweStruckVibeFilter() {
        return new Filter().addSubFilter(saturation(1.6f)).addSubFilter(scale(1.2f, 1f, 0.9f, 0));
    }

    public static Filter getLimeStutterFilter() {
        return new Filter().addSubFilter(scale(0.9f, 1.25f, 0.8f, 0));
    }

    public static Filter getNightWhisperFilter() {
        return new Filter().addSubFilter(saturation(0.4f)).addSubFilter(scale(0.8f, 0.85f, 1f, -10));
    }
}
