/*
 * Shows a titled message from string resources with OK and an optional Cancel button. OK is passed
 * on to the host activity, which must implement NoticeDialogListener and is captured in onAttach.
 * The factories store the resource ids in the fragment's arguments so onCreateDialog can read them
 * back, also after the fragment is recreated.
 */
package com.tortedex.beqbe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;

public class NoticeDialog extends DialogFragment {
    NoticeDialogListener listener;

    public interface NoticeDialogListener {
        public void onConfirmed();
    }

    public static NoticeDialog newInstance(int title, int text, boolean showNegButton) {
        NoticeDialog dialog = new NoticeDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("text", text);
        args.putBoolean("showNegButton", showNegButton);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Leaves out the showNegButton key, so the default used when it is read applies.
     */
    public static NoticeDialog newInstance(int title, int text) {
        NoticeDialog dialog = new NoticeDialog();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("text", text);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int text = getArguments().getInt("text");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyleDos);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                listener.onConfirmed();
            }
        });
        // Default true: newInstance(t, m) stores no key, so Cancel is added, while newInstance(t,
        // m, false) stores false, so only OK is shown.
        if(getArguments().getBoolean("showNegButton", true)) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // dismiss goes through the fragment, so the fragment is removed along with its
                    // dialog.
                    dismiss();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
