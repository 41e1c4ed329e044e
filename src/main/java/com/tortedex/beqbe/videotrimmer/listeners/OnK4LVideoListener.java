package com.tortedex.beqbe.videotrimmer.listeners;

/**
 * Video callbacks of K4LVideoTrimmer.
 */
public interface OnK4LVideoListener {

    /** The trimmer was reset and a video is about to be loaded again. */
    void onVideoLoadStarted();
}
