/*
 * Collects a username and password and passes them to the host activity, which must implement
 * LoginListener. The host is captured in onAttach and cleared in onDetach. onCreateDialog inflates
 * the fields and wires up a text watcher and a focus listener. onResume then sets the sign-in
 * button's state and replaces its click handler with submit, so a tap no longer closes the dialog.
 * Empty input reveals an error line, which hides again when either field gains focus, and
 * showError lets the host put its own text there.
 */
package com.tortedex.beqbe.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;

public class LoginDialog extends DialogFragment implements View.OnFocusChangeListener {
    private EditText usernameField;
    private EditText passwordField;
    private TextView errorView;

    LoginListener listener;

    /**
     * Re-checks the sign-in button after every edit in either field. It counts raw length, so a
     * field holding only spaces counts as filled here.
     */
    private TextWatcher validationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            AlertDialog alertDialog = (AlertDialog) LoginDialog.this.getDialog();
            Button ok_button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
            if ( isAnyFieldEmpty() ) {
                ok_button.setEnabled(false);
            } else {
                ok_button.setEnabled(true);
            }
        }
    };

    private boolean isAnyFieldEmpty() {
        return usernameField.getText().length() == 0 || passwordField.getText().length() == 0;
    }

    public interface LoginListener {
        void onLogin(String email, String password);
        void onForgotPasswordClicked();
    }

    /**
     * Stricter than the watcher: both values are trimmed for the check, so " " in either field
     * shows the error instead of calling onLogin, but the untrimmed strings are what get passed
     * on. Focus requested on the error view does not reach onFocusChange, which is registered only
     * on the two fields.
     */
    public void submit() {
        if(listener != null) {
            String email = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            if (!TextUtils.isEmpty(email.trim()) && !TextUtils.isEmpty(password.trim())) {
                listener.onLogin(email, password);
            } else {
                this.errorView.setVisibility(View.VISIBLE);
                this.errorView.requestFocus();
            }
        }
    }

    /**
     * The error stays visible until one of the fields gains focus.
     */
    public void showError(String error) {
        this.errorView.setText(error);
        this.errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog alertDialog = (AlertDialog) this.getDialog();

        Button ok_button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        // The button is enabled only while both fields hold text, also when they come back filled;
        // the watcher keeps it so on each edit.
        ok_button.setEnabled(!isAnyFieldEmpty());

        // Replacing the button's own click listener stops AlertDialog from dismissing the dialog,
        // so a rejected login leaves it open for another try.
        ok_button.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick( View v ) {
                        submit();
                    }
                }
        );

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_login_dialog, null);
        errorView = view.findViewById(R.id.result);
        // INVISIBLE keeps the line's space in the layout, so showing the error later does not
        // shift the fields; setHeight fixes that space at 110 pixels.
        errorView.setVisibility(View.INVISIBLE);
        errorView.setHeight(110);
        usernameField = view.findViewById(R.id.username);
        passwordField = view.findViewById(R.id.password);
        usernameField.setOnFocusChangeListener(this);
        passwordField.setOnFocusChangeListener(this);
        TextView forgotPasswordView = view.findViewById(R.id.forgotPassTxt);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes straight to the host, and the dialog stays open.
                LoginDialog.this.listener.onForgotPasswordClicked();
            }
        });

        usernameField.addTextChangedListener(this.validationWatcher);
        passwordField.addTextChangedListener(this.validationWatcher);

        builder.setView(view);
        // A null listener is set here and the real one is attached in onResume once the button exists.
        builder.setPositiveButton(R.string.signin, null);
        // A null listener on the negative button still dismisses the dialog when tapped.
        builder.setNegativeButton(R.string.cancel, null);
        // Set on the fragment, which passes it to the dialog it shows, so back does not close it.
        setCancelable(false);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Hides the error as soon as the user goes back to either field.
        if(hasFocus) {
            if (errorView.getVisibility() == View.VISIBLE) {
                errorView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (LoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }
}
