/*
 * Reports a failed cube upload with a fixed title and message and one OK button, whose tap is
 * passed on to the host activity. The host is captured in onAttach, so it must implement
 * ErrorListener before the dialog is attached.
 */
package com.tortedex.beqbe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;

public class ErrorDialog extends DialogFragment {
    ErrorListener listener;

    public interface ErrorListener {
        public void onErrorAcknowledged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the interface fails here at attach time rather than at the first tap.
            // The field is not cleared on detach.
            listener = (ErrorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        builder.setTitle(R.string.cube_upload_error_title);
        builder.setMessage(R.string.cube_upload_error_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The builder's listener runs first, and AlertDialog then dismisses itself.
                listener.onErrorAcknowledged();
            }
        });
        return builder.create();
    }
}
