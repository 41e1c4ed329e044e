// Stand-in for the Android-Image-Cropper library's CropImageView (no registry serves it): loads the
// image from a file Uri, keeps a rotation in quarter turns and a crop rectangle (the whole image until
// one is set, and kept inside the image), and crops the rotated pixels to that rectangle; results come
// back on the main thread.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private int degrees;
    private Rect cropRect;
    private OnSetImageUriCompleteListener setListener;
    private OnCropImageCompleteListener cropListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropListener = listener;
    }

    /**
     * The decode runs on the main thread through post and reads uri.getPath() as a file path,
     * where the library loads in the background and also takes content Uris.
     */
    public void setImageUriAsync(final Uri uri) {
        post(new Runnable() {
            @Override
            public void run() {
                bitmap = BitmapFactory.decodeFile(uri.getPath());
                degrees = 0;
                cropRect = null;
                show();
                if (setListener != null) {
                    setListener.onSetImageUriComplete(CropImageView.this, uri,
                            bitmap == null ? new IllegalArgumentException("cannot decode " + uri) : null);
                }
            }
        });
    }

    private Bitmap rotated() {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), ow = degrees % 180 == 0 ? w : h;
        int[] in = new int[w * h], out = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = degrees == 90 ? x * ow + h - 1 - y : degrees == 180 ? (h - 1 - y) * ow + w - 1 - x
                        : degrees == 270 ? (w - 1 - x) * ow + y : y * ow + x;
                out[i] = in[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, ow, w * h / ow, Bitmap.Config.ARGB_8888);
    }

    private void show() {
        setImageBitmap(bitmap == null ? null : rotated());
    }

    public void rotateImage(int delta) {
        degrees = ((degrees + delta) % 360 + 360) % 360;
        cropRect = null;
        show();
    }

    public int getRotatedDegrees() {
        return degrees;
    }

    public Rect getCropRect() {
        if (bitmap == null) return null;
        Bitmap r = rotated();
        Rect whole = new Rect(0, 0, r.getWidth(), r.getHeight()), crop = cropRect == null ? null : new Rect(cropRect);
        return crop != null && crop.intersect(whole) ? crop : whole;
    }

    public void setCropRect(Rect rect) {
        cropRect = rect == null ? null : new Rect(rect);
    }

    /**
     * The crop also runs on the main thread here, where the library crops in a background task
     * before calling the listener.
     */
    public void getCroppedImageAsync() {
        post(new Runnable() {
            @Override
            public void run() {
                Rect r = getCropRect();
                int[] px = new int[r.width() * r.height()];
                rotated().getPixels(px, 0, r.width(), r.left, r.top, r.width(), r.height());
                Bitmap cropped = Bitmap.createBitmap(px, r.width(), r.height(), Bitmap.Config.ARGB_8888);
                if (cropListener != null) cropListener.onCropImageComplete(CropImageView.this, new CropResult(cropped));
            }
        });
    }
}
