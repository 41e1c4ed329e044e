/*
 * Gives activities one lazily created, non-cancelable spinner dialog and ties it to GlobalCounter.
 * The counter is acquired when the dialog starts showing and released when it is dismissed.
 * Pausing or stopping always dismisses it, so the dialog does not outlive the visible screen.
 */
package com.tortedex.beqbe.views;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.tortedex.beqbe.utils.GlobalCounter;

/**
 * To make a convenient helper class for all activities to handle more easily ProgressDialogs.
 * This class exposes simplified getters and setters for showing / dismissing a progress dialog.
 */

public class ProgressDialogActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    /**
     * Releases the counter once and nulls the field, so repeated calls do nothing.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.cancel();
            progressDialog = null;
            GlobalCounter.release();
        }
    }

    public void setProgressMessage(CharSequence message) {
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        }
    }

    /**
     * The message applies only when the dialog is first created; use setProgressMessage to change
     * it later. The counter is acquired only when the dialog was not already showing.
     */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (!TextUtils.isEmpty(message)) {
                progressDialog.setMessage(message);
            }
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            GlobalCounter.acquire();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressDialog = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
    }
}
