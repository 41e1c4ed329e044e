/*
 * Static helpers for preparing photos, converting display units, formatting durations, copying
 * streams, finding file extensions, choosing the app language and writing JSON. The image path
 * runs from decodeScaledRotated to getExifRotation, which falls back to readExifRotation, then to
 * calculateInSampleSize, and ends in saveBitmapAsJpeg, which overwrites the source file. Most
 * failures are printed and swallowed rather than thrown.
 */
package com.tortedex.beqbe.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tortedex.beqbe.creditagricolenx.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    /**
     * Returns the clockwise rotation in degrees: 90, 180, 270 or 0.
     */
    public static int getExifRotation(File f, Context context) {
        Uri imageUri = Uri.fromFile(f);
        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
        // Only a single matching row is trusted; a null cursor or any other row count goes to the
        // EXIF fallback below.
        if (cur != null && cur.getCount() == 1) {
            cur.moveToFirst();
            int orientation = cur.getInt(0);
            cur.close();
            // the media store column already holds degrees
            switch (orientation) {
                case 90:
                    return 90;
                case 180:
                    return 180;
                case 270:
                    return 270;
            }
            // Any other stored value, including 0, gives 0 without trying EXIF.
            return 0;
        }
        if(cur != null)
            cur.close();
        return readExifRotation(f);
    }

    /**
     * Returns null if the image cannot be decoded. Example: a 4000x3000 photo turned 90 degrees.
     * The sample size is 2, so it decodes at 2000x1500. Rotation gives 1500x2000, which is
     * portrait, so the ratio is 1920/2000 = 0.96 and the result is 1440x1920.
     */
    public static File decodeScaledRotated(File f, final Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass only fills outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        int newHeight = 1080;
        int newWidth = 1920;
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;
        // Square or portrait sources swap the sample size's target to 1080 wide by 1920 high.
        if(imageHeight >= imageWidth) {
            int tmp = newWidth;
            newWidth = newHeight;
            newHeight = tmp;
        }
        options.inJustDecodeBounds = false;
        // The rotation is read before the full decode, and the sample size still uses the
        // unrotated bounds.
        int  rotation = getExifRotation(f, context);
        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
        options.inDither = true;
        // RGB_565 uses 2 bytes per pixel and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if(b == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        // The sides are chosen again on the rotated image: square or portrait gets 1920 high.
        newHeight = rotatedBitmap.getHeight() >= rotatedBitmap.getWidth() ? 1920 : 1080;
        // The ratio can be above 1, so small images are enlarged: an 800x600 image gets 1080/600 =
        // 1.8 and becomes 1440x1080.
        float ratio = (float)newHeight / (float)rotatedBitmap.getHeight();
        int scaledWidth = Math.round(rotatedBitmap.getWidth() * ratio);
        int scaledHeight = Math.round(rotatedBitmap.getHeight() * ratio);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(rotatedBitmap, scaledWidth, scaledHeight, true);
        return saveBitmapAsJpeg(scaledBitmap, f.getAbsolutePath());
    }


    /**
     * Truncates toward zero: at density 2.0, 75 px gives 37.
     */
    public static int toDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int)((float)px / density);
    }

    /**
     * Returns 0 if the file can't be read or has no orientation tag, because a missing tag
     * defaults to normal.
     */
    private static int readExifRotation(File f) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(f.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * Returns the largest power of two that keeps both decoded sides at or above the targets. For
     * 4000x3000 against 1920x1080, the halves are 2000 and 1500, so 1 passes, 2 gives 750 < 1080,
     * and the result is 2. If either side is already under its target, the result is 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int newWidth, int newHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if(height > newHeight || width > newWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while((halfHeight / inSampleSize) >= newHeight && (halfWidth / inSampleSize) >= newWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Takes seconds. For example, 3725 gives 01:02:05. Hours are not wrapped, so 360000 gives
     * 100:00:00.
     */
    public static String formatDuration(int duration) {
        int seconds = duration % 60;
        int minutes = (duration / 60) % 60;
        int hours = duration / 3600;
        return padTwoDigits(hours) + ":" + padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
    }

    private static String padTwoDigits(int number) {
        // Only values from 0 to 9 get a leading zero.
        return (number >= 0 && number <= 9) ? ("0" + number) : ("" + number);
    }


    /**
     * Errors are only printed, and a partly written file can remain. Both streams are closed
     * either way.
     */
    public static void copyStreamToFile(InputStream in, File out) {
        // Reading goes through in, which is the same object as input, so both are closed here.
        try (InputStream input = in; FileOutputStream outputStream = new FileOutputStream(out)) {

            byte[] buffer = new byte[1024]; // Adjust if you want
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } catch(Exception e) { e.printStackTrace();}
    }

    public static int getActionBarHeight(Context context) {
        // getDimensionPixelSize converts the dimension resource into whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.action_bar_height);
    }

    /**
     * Compresses at JPEG quality 80 and truncates any existing file. The bitmap is recycled at the
     * end, so callers must not use it afterward. The File is returned even when writing failed.
     */
    public static File saveBitmapAsJpeg(Bitmap bitmap, String filename) {
        File jpegFile = new File(filename);
        if(!jpegFile.exists()) {
            try {
                jpegFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Compressing first means the output file is opened only once the JPEG bytes are complete.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        byte[] bitmapdata = bytes.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(jpegFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(fos != null) {
            try {
                fos.write(bitmapdata);
                bytes.flush();
                fos.flush();
                bytes.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();
        return jpegFile;
    }

    /**
     * For content URIs the extension comes from the resolver's MIME type, which can be null if
     * unmapped. Other URIs take it from the path's text.
     */
    public static String getFileExtension(Context c, Uri u) {
        if (u.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getExtensionFromMimeType(c.getContentResolver().getType(u));
        }
        else
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(u.getPath())).toString());
    }

    /**
     * On API 24 and up it reads the first entry of the locale list. Any language other than es,
     * fr, en or ca is reported as en.
     */
    public static String getAppLanguage(Context context) {
        String language;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        else
            language = context.getResources().getConfiguration().locale.getLanguage();
        if (!language.equalsIgnoreCase("es") && !language.equalsIgnoreCase("fr") && !language.equalsIgnoreCase("en") && !language.equalsIgnoreCase("ca"))
            language = "en";
        return language;
    }

    /**
     * Truncates toward zero: at density 1.5, 10 dp gives 15 px.
     */
    public static int dpToPx(double dp) {
        double density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Serializes with Gson as pretty-printed UTF-8 and overwrites the file. With complex map key
     * serialization, maps with non-primitive keys are written as arrays of key and value pairs.
     * Errors are only printed.
     */
    public static void writeJsonToFile(File file, Object object) {
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileOutputStream fos = null;
        Gson gson = new GsonBuilder().enableComplexMapKeySerialization().setPrettyPrinting().create();
        try {
            try {
                fos = new FileOutputStream(file);
                BufferedWriter writer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
                else
                    writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
                gson.toJson(object, writer);
                // Closing the writer also closes fos, and the finally block closes it again
                // without harm.
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
