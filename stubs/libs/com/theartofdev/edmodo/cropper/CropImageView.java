// Stand-in for the Android-Image-Cropper library's CropImageView (no registry serves it): loads the
// image from a file Uri, keeps a rotation and a crop rectangle (the whole image until one is set), and
// crops the rotated bitmap to that rectangle; results come back on the main thread.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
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
        if (cropRect != null) return new Rect(cropRect);
        Bitmap r = rotated();
        return new Rect(0, 0, r.getWidth(), r.getHeight());
    }

    public void setCropRect(Rect rect) {
        cropRect = rect == null ? null : new Rect(rect);
    }

    public void getCroppedImageAsync() {
        post(new Runnable() {
            @Override
            public void run() {
                Rect r = getCropRect();
                Bitmap cropped = Bitmap.createBitmap(rotated(), r.left, r.top, r.width(), r.height());
                if (cropListener != null) cropListener.onCropImageComplete(CropImageView.this, new CropResult(cropped));
            }
        });
    }
}
