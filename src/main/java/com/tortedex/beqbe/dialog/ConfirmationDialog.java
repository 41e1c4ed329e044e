/*
 * Shows a non-cancelable alert built from a layout with a message view and a single OK button, and
 * no title. The dialog is built in onCreateDialog. onResume then asks for the soft keyboard once
 * the dialog exists, and focus changes on any view that registers this class hide the message.
 */
package com.tortedex.beqbe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;

public class ConfirmationDialog extends DialogFragment implements View.OnFocusChangeListener {

    private TextView messageView;

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog alertDialog = (AlertDialog) this.getDialog();

        Button ok_button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);

        // This runs in onResume, not in onCreateDialog, because the dialog's window can only be
        // reached through getDialog once the dialog has been created.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_confirmation_dialog, null);

        messageView = view.findViewById(R.id.msgConfirmation);
        builder.setView(view);
        // A null listener still gives a button, and tapping it only dismisses the dialog, which is
        // AlertDialog's default for its buttons.
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);

        return builder.create();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) {
            if (messageView.getVisibility() == View.VISIBLE) {
                // GONE, not INVISIBLE, so the layout gives back the space the message held.
                messageView.setVisibility(View.GONE);
            }
        }
    }
}
