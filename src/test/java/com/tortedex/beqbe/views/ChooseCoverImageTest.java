/*
 * Exercises the cover-image chooser activity. The first test picks a gallery picture, rotates it,
 * applies a filter chosen by tapping a preview row and saves, then decodes the saved JPEG to check
 * its shape and colour. The second registers an accelerometer and feeds it one event to check that
 * the camera buttons turn. Both drive the activity with clicks and main-looper idling and read
 * results through Robolectric shadows.
 */
package com.tortedex.beqbe.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tortedex.beqbe.Device;
import com.tortedex.beqbe.creditagricolenx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseCoverImageTest {

    /**
     * Sends a down and then an up event 50 ms later at the row's centre, through the list so its
     * own touch handling sees a tap; getX and getY are relative to the list, so the point is in
     * the list's coordinates. The row must already be laid out, or
     * findViewHolderForAdapterPosition returns null.
     */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void picturesAreCroppedRotatedFilteredAndSavedAsANewJpeg() throws Exception {
        Device.signedIn();
        ChoseCubeImageActivity chooser = Robolectric.buildActivity(ChoseCubeImageActivity.class, new Intent()).setup().get();
        chooser.findViewById(R.id.openGallery).performClick();
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        // The picker is answered as if the user had chosen the test picture.
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Device.galleryPicture("retrato.jpg")));
        RecyclerView filters = null;
        // The filter list appears after background work, so this polls up to 50 times at 50 ms,
        // about 2.5 s in all; if it never appears, filters stays null and the next line throws.
        for (int i = 0; i < 50 && filters == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            filters = chooser.findViewById(R.id.imagesFiltered);
        }
        assertEquals(6, filters.getAdapter().getItemCount());

        // The rotation is applied before the filter row is tapped, and the saved file must reflect
        // both.
        chooser.findViewById(R.id.rotateRight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(filters, 2);
        shadowOf(Looper.getMainLooper()).idle();
        chooser.findViewById(R.id.saveTextBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving must finish the chooser with RESULT_OK and pass the file path in the image_path
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        File cover = new File(shadowOf(chooser).getResultIntent().getStringExtra("image_path"));
        assertTrue(cover.getName().endsWith(".jpg"));
        Bitmap saved = BitmapFactory.decodeFile(cover.getPath());
        // After the quarter turn the saved image has equal width and height.
        assertEquals("the crop window of the turn is kept inside the picture", saved.getHeight(), saved.getWidth());
        // The pixel at (10, 10) must have a blue value above 230.
        assertTrue("the picked filter deepens the blue", Color.blue(saved.getPixel(10, 10)) > 230);
    }

    @Test
    public void turningTheDeviceTurnsTheCameraButtonsBeforeAnyRecording() throws Exception {
        Device.signedIn();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the activity is built, so it is there when the
        // activity looks for sensors.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ChoseCubeImageActivity chooser = Robolectric.buildActivity(ChoseCubeImageActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the phone is laid on its side: gravity along x
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0, 0}).build());
        // Idling runs whatever the sensor callback posted; the expected rotation is exactly 90
        // degrees, with a tolerance of 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90f, chooser.findViewById(R.id.btns_parent).getRotation(), 0);
    }
}
