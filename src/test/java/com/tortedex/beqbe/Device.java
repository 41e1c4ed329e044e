package com.tortedex.beqbe;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.media.MediaMetadataRetriever;
import android.media.audiofx.Visualizer;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

import stub.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** The device's part in tests: a signed-in fresh install, permissions, network, gallery, microphone, media decoders. */
public class Device {
    public static BackendServer signedIn() throws Exception {
        // In-memory stores are forgotten before the backend resets, so no earlier test's data
        // remains.
        Host.forgetStores();
        BackendServer backend = BackendServer.startForTests();
        backend.reset();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyApp_Settings", Context.MODE_PRIVATE).edit()
                .putString("auth_token", "token-ana").putInt("com.tortedex.beqbe.USER_ID", 1).commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[][] types = {{"jpg", "image/jpeg"}, {"mp4", "video/mp4"}, {"wav", "audio/x-wav"}};
        // These mappings back MIME lookups for jpg, mp4 and wav, including Gallery.getType.
        for (String[] t : types) shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(t[0], t[1]);
        // The microphone: a 440 Hz tone delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try {
                    // Sleeps for the buffer's duration at 44100 Hz. For example, 4410 samples take
                    // 100 ms, so recording advances in real time.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Fills the buffer with a sine wave of amplitude 8000 at 440 Hz, and reports every
                // requested sample as read.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100));
                return size;
            }
        });
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        return backend;
    }

    public static void online(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device is offline.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The media decoders know every video and audio file recorded in dir. */
    public static void decodes(File dir) {
        // Only .mp4 and .wav files get metadata; other files are ignored.
        for (File f : dir.listFiles()) {
            String path = f.getAbsolutePath();
            if (path.endsWith(".mp4")) {
                // Every video is reported as 2000 ms long at 320×240, with one blank frame at
                // 1,000,000 µs.
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
                ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
                ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
            } else if (path.endsWith(".wav")) {
                // Every WAV file is reported to the player as 1000 ms long, with no preparation
                // delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
            }
        }
    }

    /** A picture in the gallery, as content://gallery/name. */
    public static Uri galleryPicture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A solid-colour 1200×900 picture, saved as a JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = Uri.parse("content://gallery/" + name);
        // The stream is registered with the shadow resolver, so openInputStream on this uri
        // returns the file's bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(file));
        return uri;
    }

    /** A video of the given length in seconds in the gallery, as content://gallery/name. */
    public static Uri galleryVideo(String name, int seconds) throws Exception {
        // The MP4 is written into the cache directory, where Gallery's query and openFile look for
        // it.
        EditIngredientActivityTest.mp4(new File(RuntimeEnvironment.getApplication().getCacheDir(), name), seconds);
        return Uri.parse("content://gallery/" + name);
    }

    /** The audio effects engine: the capture sizes a visualizer may use. */
    @Implements(Visualizer.class)
    public static class AudioEffects extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Reports 128 to 1024 as the range of capture sizes.
            return new int[]{128, 1024};
        }
    }

    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The type is derived from the uri's extension, using the mappings set in signedIn.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        }

        private File file(Uri uri) {
            // Resolves the uri's last segment to the cache directory, where galleryPicture and
            // galleryVideo write.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        /** A video's length and size, as the media store knows them. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only videos are queried. Any other uri gets a null cursor.
            if (!uri.getPath().endsWith(".mp4")) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.SIZE});
            try {
                // Duration and size are read from the file. An IOException is rethrown unchecked
                // because query cannot throw checked exceptions.
                cursor.addRow(new Object[]{EditIngredientActivityTest.durationMs(file(uri)), file(uri).length()});
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Inserts, deletes and updates change nothing.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
