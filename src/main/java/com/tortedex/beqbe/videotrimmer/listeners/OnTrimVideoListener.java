package com.tortedex.beqbe.videotrimmer.listeners;

import android.net.Uri;

/**
 * Trim callbacks of K4LVideoTrimmer, all delivered on the main thread.
 */
public interface OnTrimVideoListener {

    /**
     * Fires before the background write begins. onVideoPicked or onVideoError follows.
     */
    void onTrimStarted();

    /** The trimmed MP4 and its size in bytes. */
    void onVideoPicked(Uri uri, long size);

    /** The trimmer's cancel button. */
    void onTrimCancelled();

    /** A video is loaded and no trim is running. */
    void onVideoPrepared();

    /**
     * A localized message, used for both load and trim failures.
     */
    void onVideoError(String error);
}
