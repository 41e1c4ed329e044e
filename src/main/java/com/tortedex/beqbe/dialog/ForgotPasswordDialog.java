/*
 * Asks for an email address and hands it to the host activity, which must implement
 * ForgotPasswordListener. The host is captured in onAttach and cleared in onDetach. OK runs
 * submit, which passes the text on only when it holds more than whitespace and otherwise shows a
 * toast. Cancel just closes the dialog.
 */
package com.tortedex.beqbe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;

public class ForgotPasswordDialog extends DialogFragment{
    private EditText emailField;

    ForgotPasswordListener listener;

    public interface ForgotPasswordListener {
        public void onEmailSubmitted(String email);
    }

    public static ForgotPasswordDialog newInstance() {
        ForgotPasswordDialog dialog = new ForgotPasswordDialog();
        return dialog;
    }

    /**
     * Does nothing once the dialog is detached, because listener is then null. The trim is used
     * only for the test: " a@b " is passed on with its spaces, while "   " gives the toast.
     */
    public void submit() {
        if(listener != null) {
            String email = emailField.getText().toString();
            if (!TextUtils.isEmpty(email.trim())) {
                listener.onEmailSubmitted(email);
            } else {
                Toast.makeText(getContext(), R.string.valid_email, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ForgotPasswordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_forgot_dialog, null);
        // In fragment_forgot_dialog the email box uses the username id.
        emailField = view.findViewById(R.id.username);

        builder.setView(view);
        builder.setTitle("");
        // This is set through the builder, so AlertDialog dismisses the dialog after submit runs,
        // even when the toast reports empty input.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                submit();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog != null && getDialog().isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        return builder.create();
    }
}
