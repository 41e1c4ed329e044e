/*
 * Glide target that receives a downloaded file and parses it with CheapSoundFile on a new thread.
 * On success it passes the result to onSoundFileLoaded, which subclasses override.
 */
package com.tortedex.beqbe.utils;

import com.tortedex.beqbe.model.CheapSoundFile;

import java.io.File;
import java.io.IOException;

public class SoundFileTarget extends com.bumptech.glide.request.target.SimpleTarget<File> {


    public void onResourceReady(File file, com.bumptech.glide.request.transition.Transition<? super File> transition) {
        loadInBackground(file);
    }

    private void loadInBackground(final File audioFile) {
        new Thread() {
            public void run() {
                try {
                    // The listener tracks the last whole percent but returns true in every case
                    // and reports nothing further.
                    CheapSoundFile csf = CheapSoundFile.createNoExt(audioFile.getPath(), new CheapSoundFile.ProgressListener() {
                        int lastPercent = 0;
                        @Override
                        public boolean reportProgress(double fractionComplete) {
                            int percent = (int) (fractionComplete * 100);
                            if(lastPercent == percent)
                                return true;
                            lastPercent = percent;
                            return true;
                        }
                    });
                    // This runs on the worker thread, so an override must move any view updates to
                    // the main thread.
                    SoundFileTarget.this.onSoundFileLoaded(csf);
                } catch (IOException e) {
                    // On either failure the error is only printed, and onSoundFileLoaded is never
                    // called.
                    e.printStackTrace();
                } catch (CheapSoundFile.InvalidInputException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public void onSoundFileLoaded(CheapSoundFile file) {
        // to be overridden
    }

}
