// Stand-in for the preset photo filters (photo.filters.preset, no registry serves it): five colour
// treatments built as steps of the photo-filter stand-in's Filter.
package photo.filters.preset;

import android.graphics.ColorMatrix;

import com.zomato.photofilters.imageprocessors.Filter;

public final class PresetFilters {
    private static ColorMatrix matrix(float... rgb) {
        return new ColorMatrix(new float[]{rgb[0], rgb[1], rgb[2], 0, rgb[3], rgb[4], rgb[5], rgb[6], 0, rgb[7],
                rgb[8], rgb[9], rgb[10], 0, rgb[11], 0, 0, 0, 1, 0});
    }

    public static Filter earlybird() {
        return new Filter().addSubFilter(matrix(1.1f, 0.1f, 0, 10, 0, 1f, 0.1f, 5, 0, 0, 0.8f, -5));
    }

    public static Filter blackAndWhite() {
        ColorMatrix grey = new ColorMatrix();
        grey.setSaturation(0);
        return new Filter().addSubFilter(grey);
    }

    public static Filter lark() {
        return new Filter().addSubFilter(matrix(1f, 0, 0, 25, 0, 1.05f, 0, 25, 0, 0, 1.1f, 30));
    }

    public static Filter trance() {
        return new Filter().addSubFilter(matrix(0.8f, 0, 0, 0, 0, 1.1f, 0.1f, 10, 0, 0.1f, 1.2f, 20));
    }

    public static Filter sepia() {
        return new Filter().addSubFilter(matrix(0.393f, 0.769f, 0.189f, 0, 0.349f, 0.686f, 0.168f, 0, 0.272f, 0.534f, 0.131f, 0));
    }
}
