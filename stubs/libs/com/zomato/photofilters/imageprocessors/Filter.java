// Stand-in for the AndroidPhotoFilters library's Filter (no registry serves it): its colour steps
// (4x5 colour matrices) are applied to the bitmap's pixels in Java; a new Filter changes nothing.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;

public class Filter {
    private final ColorMatrix matrix = new ColorMatrix();

    /**
     * This takes a ColorMatrix, unlike the library, whose addSubFilter takes a SubFilter.
     */
    public Filter addSubFilter(ColorMatrix step) {
        matrix.postConcat(step);
        return this;
    }

    public Bitmap processFilter(Bitmap bitmap) {
        if (!bitmap.isMutable()) bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        float[] m = matrix.getArray();
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            float r = Color.red(c), g = Color.green(c), b = Color.blue(c), a = Color.alpha(c);
            int[] out = new int[4];
            for (int row = 0; row < 4; row++) {
                float v = m[row * 5] * r + m[row * 5 + 1] * g + m[row * 5 + 2] * b + m[row * 5 + 3] * a + m[row * 5 + 4];
                out[row] = Math.max(0, Math.min(255, Math.round(v)));
            }
            px[i] = Color.argb(out[3], out[0], out[1], out[2]);
        }
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
