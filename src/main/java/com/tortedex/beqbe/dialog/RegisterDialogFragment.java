/*
 * Runs a sign-up form inside an AlertDialog with name, email, password, repeated password and a
 * terms checkbox. Watchers and focus listeners write messages into the shared errors map.
 * updateErrorText then shows one of them, and updatePositiveButton enables Register only when no
 * field is empty, no message is visible and the box is checked. The touched flags record which
 * fields have been validated once, so later edits keep revalidating them. onResume takes over the
 * Register click so that pressing it builds a User for the host Activity, which onAttach requires
 * to implement RegisterListener; showError lets that host display its own message.
 */
package com.tortedex.beqbe.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.User;
import com.tortedex.beqbe.utils.FileUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class RegisterDialogFragment extends DialogFragment implements View.OnFocusChangeListener {

    /**
     * Implemented by the Activity hosting the dialog: onRegister gets the filled User when
     * Register is pressed, and onTermsClick fires when the conditions text is tapped.
     */
    public interface RegisterListener {
        void onRegister(User user);
        void onTermsClick();
    }

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText emailInput;
    private EditText repasswordInput;
    private CheckBox termsCheckBox;
    private TextView errorText;
    private RegisterListener listener;

    /**
     * Lets only the first onResume disable Register; later resumes keep whatever state
     * updatePositiveButton last set.
     */
    private boolean buttonDisabledOnStart = true;

    /**
     * Maps an error key such as email_empty to its message. A put on an existing key replaces the
     * message, so each check holds at most one entry. Iteration follows HashMap's order, not
     * insertion order.
     */
    private Map<String, String> errors = new HashMap<>();

    /**
     * Username only has an emptiness rule, so its edits neither revalidate other fields nor use a
     * touched flag.
     */
    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkUsernameEmpty(true);
            updateErrorText();
        }
    };

    /**
     * Set by the first validation from emailFocusListener and never cleared here. Once true, edits
     * in the email, password or repeat fields recheck the address format.
     */
    private boolean emailTouched = false;

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkEmailEmpty(true);
            revalidateTouched();
            updateErrorText();
        }
    };

    // Valida al perder el foco o cuando los demas campos ya tienen contenido
    private View.OnFocusChangeListener emailFocusListener = (view, focus) -> {

        // Runs on both focus gain and loss. Java evaluates all three arguments before allTrue
        // runs; with show false they only read text. Example: gaining focus while username is
        // blank skips validation and only refreshes, while losing focus always validates.
        if (!focus || allTrue(!checkPasswordEmpty(false),
                !checkRepasswordEmpty(false),
                !checkUsernameEmpty(false))) {

            emailTouched = true;

            validateEmail();
        }

        updateErrorText();
    };

    /**
     * Same role as emailTouched, for the eight-character length rule.
     */
    private boolean passwordTouched = false;

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkPasswordEmpty(true);
            revalidateTouched();
            updateErrorText();
        }
    };

    /**
     * Same trigger as the email listener: focus loss, or focus gain while email, repeat and
     * username all have text.
     */
    private View.OnFocusChangeListener passwordFocusListener = (view, focus) -> {

        if (!focus || allTrue(!checkEmailEmpty(false),
                !checkRepasswordEmpty(false),
                !checkUsernameEmpty(false))) {

            passwordTouched = true;

            validatePassword();
        }

        updateErrorText();
    };

    /**
     * Switches validateRepassword from a prefix check to an exact match.
     */
    private boolean repasswordTouched = false;

    private TextWatcher repasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkRepasswordEmpty(true);
            revalidateTouched();
            updateErrorText();
        }
    };

    private View.OnFocusChangeListener repasswordFocusListener = (view, focus) -> {

        if (!focus || allTrue(!checkEmailEmpty(false),
                !checkPasswordEmpty(false),
                !checkUsernameEmpty(false))) {

            repasswordTouched = true;

            validateRepassword();
        }

        updateErrorText();
    };

    /**
     * Each toggle records or clears the condiciones message, so unchecking shows it at once.
     */
    private CompoundButton.OnCheckedChangeListener termsListener = (button, isChecked) -> {

        checkTerms(true);

        updateErrorText();
    };

    /**
     * The repeat field is checked on every call because, while untouched, validateRepassword only
     * demands a prefix, which partial typing satisfies.
     */
    private void revalidateTouched() {

        if (emailTouched) validateEmail();

        if (passwordTouched) validatePassword();

        validateRepassword();
    }

    private void updatePositiveButton() {

        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog == null) return;

        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        // hasEmptyField and checkTerms(false) only read the widgets, so computing the button state
        // never adds messages.
        if (allTrue(!hasEmptyField(),
                !isErrorShown(),
                checkTerms(false)))  {

            button.setEnabled(true);

        } else {

            button.setEnabled(false);
        }
    }

    /**
     * Uses the window token of the Activity's focused view; with no focused view the keyboard is
     * left as it is.
     */
    private void hideKeyboard() {

        Activity activity = getActivity();

        if (activity == null) return;

        View view = activity.getCurrentFocus();

        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && view != null) {

            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads visibility rather than the errors map, so a message placed by showError also counts
     * while it stays visible.
     */
    private boolean isErrorShown() {

        return errorText.getVisibility() != View.INVISIBLE;
    }

    /**
     * Whitespace-only text counts as empty because each check trims.
     */
    private boolean hasEmptyField() {

        return checkUsernameEmpty(false) || checkEmailEmpty(false) ||
                checkPasswordEmpty(false) || checkRepasswordEmpty(false);
    }

    private void validateEmail() {

        // The whole untrimmed text must match Android's EMAIL_ADDRESS pattern, so a trailing space
        // fails.
        if (!Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {

            errors.put("email_valid", getResources().getString(R.string.invalid_email));

        } else if (errors.get("email_valid") != null){

            errors.remove("email_valid");
        }
    }

    private void validatePassword() {

        // Counts raw characters, spaces included: abc1234 (7) is rejected and abc12345 (8) passes.
        if (passwordInput.getText().length() < 8) {

            errors.put("password_valid", getResources().getString(R.string.contrasena_no_segura_ocho));

        } else if (errors.get("password_valid") != null){

            errors.remove("password_valid");
        }
    }

    private void validateRepassword() {

        // While untouched, the password only has to start with the repeat: password secret12 with
        // repeat sec passes, so typing does not raise an early error. Once touched, anything but
        // an exact match, such as sec, fails. An empty repeat passes the prefix test.
        if ((repasswordTouched ? !passwordInput.getText().toString().equals(repasswordInput.getText().toString()) :
                !passwordInput.getText().toString().startsWith(repasswordInput.getText().toString()))) {

            errors.put("repassword_valid", getResources().getString(R.string.contrasena_no_igual));

        } else if (errors.get("repassword_valid") != null){

            errors.remove("repassword_valid");
        }
    }

    /**
     * Does nothing once onDetach has cleared the listener. It neither dismisses the dialog nor
     * rechecks the fields.
     */
    private void submitRegistration() {

        if (listener != null) {

            User user = new User();

            user.name = usernameInput.getText().toString();
            user.email = emailInput.getText().toString();
            user.password = passwordInput.getText().toString();
            user.password_confirmation = repasswordInput.getText().toString();
            user.terms_of_use = termsCheckBox.isChecked();
            user.locale = FileUtils.getAppLanguage(getContext());
            user.mobile = 1;

            listener.onRegister(user);
        }
    }

    private void updateErrorText() {

        if (errors.isEmpty()) {

            errorText.setVisibility(View.INVISIBLE);

        } else {

            // Shows the message of the first key in the map's iteration order, which is not
            // necessarily the newest error. The button refresh that follows keeps Register in step
            // with every change.
            errorText.setText(errors.get(Objects.requireNonNull(errors.keySet().toArray())[0]));

            errorText.setVisibility(View.VISIBLE);
        }

        updatePositiveButton();
    }

    /**
     * With marked false it only reports whether the box is checked; with true it also records or
     * clears the condiciones message. Returns true when the box is checked.
     */
    private boolean checkTerms(boolean marked) {

        boolean termsUnchecked = !termsCheckBox.isChecked();

        if (marked) {

            if (termsUnchecked) {

                errors.put("condiciones", getResources().getString(R.string.aceptar_condiciones));

            } else if (errors.get("condiciones") != null) {

                errors.remove("condiciones");
            }
        }

        return !termsUnchecked;
    }

    /**
     * With show true, this field's message is also written or removed; with false the method only
     * answers. The other three empty checks follow the same pattern.
     */
    private boolean checkEmailEmpty(boolean show) {

        boolean emailEmpty = emailInput.getText().toString().trim().length() == 0;

        if (show) {

            if (emailEmpty) {

                errors.put("email_empty", getResources().getString(R.string.error_campo_correo_vacio));

            } else if (errors.get("email_empty") != null) {

                errors.remove("email_empty");
            }
        }

        return emailEmpty;
    }

    private boolean checkPasswordEmpty(boolean show) {

        boolean passwordEmpty = passwordInput.getText().toString().trim().length() == 0;

        if (show) {

            if (passwordEmpty) {

                errors.put("password_empty", getResources().getString(R.string.error_campo_contrasena_vacio));

            } else if (errors.get("password_empty") != null) {

                errors.remove("password_empty");
            }
        }
        return passwordEmpty;
    }

    private boolean checkRepasswordEmpty(boolean show) {

        boolean repasswordEmpty = repasswordInput.getText().toString().trim().length() == 0;

        if (show) {

            if (repasswordEmpty) {

                errors.put("repassword_empty", getResources().getString(R.string.error_campo_repeticion_contrasena_vacio));

            } else if (errors.get("repassword_empty") != null) {

                errors.remove("repassword_empty");
            }
        }

        return repasswordEmpty;
    }

    private boolean checkUsernameEmpty(boolean show) {

        boolean usernameEmpty = usernameInput.getText().toString().trim().length() == 0;

        if (show) {

            if (usernameEmpty){

                errors.put("username_empty", getResources().getString(R.string.error_campo_nombre_vacio));

            } else if (errors.get("username_empty") != null) {

                errors.remove("username_empty");
            }
        }

        return usernameEmpty;
    }

    /**
     * After this, submitRegistration and the terms link do nothing until a new host attaches.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        // Suelta la referencia al listener
        listener = null;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Sobreescribimos el clicklistener de los botones de la alerta
        final AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {

            final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            // Applies only on the first resume, so a later resume keeps the enabled state computed
            // from the fields.
            if (buttonDisabledOnStart) {

                positiveButton.setEnabled(false);

                buttonDisabledOnStart = false;
            }

            // Setting the button's own click listener after the dialog is shown bypasses
            // AlertDialog's automatic dismiss. The form therefore stays open while the host
            // handles onRegister and can call showError.
            positiveButton.setOnClickListener(view -> {

                submitRegistration();
            });
        }

        // Asks for the soft keyboard to open when the dialog window gets focus.
        Objects.requireNonNull(getDialog().getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        super.onDismiss(dialog);

        // Pairs with the visible-keyboard request in onResume, so the keyboard closes with the
        // form.
        hideKeyboard();
    }

    /**
     * Touches neither errors nor the button; the next validation refresh overwrites or hides this
     * text.
     */
    public void showError(String error) {

        errorText.setText(error);

        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Stops at the first false; with no arguments it returns true. Callers' arguments are all
     * computed before the loop starts, so it saves no checks.
     */
    private boolean allTrue(boolean... bools) {

        for (boolean b: bools)
            if (!b) return false;
        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        // Get the layout inflater
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_register_dialog, null);

        errorText = view.findViewById(R.id.result);
        errorText.setVisibility(View.INVISIBLE);
        // The height is fixed at 110 pixels and hiding uses INVISIBLE, so the dialog keeps its
        // size whether or not a message shows.
        errorText.setHeight(110);

        usernameInput = view.findViewById(R.id.username);
        passwordInput = view.findViewById(R.id.password);
        emailInput = view.findViewById(R.id.userEmail);
        repasswordInput = view.findViewById(R.id.passwordRepeat);

        termsCheckBox = view.findViewById(R.id.condicionesCheck);

        // A view holds one focus listener, so the later calls for email, password and repeat
        // replace these. Only username keeps the fragment's empty onFocusChange.
        usernameInput.setOnFocusChangeListener(this);
        passwordInput.setOnFocusChangeListener(this);
        repasswordInput.setOnFocusChangeListener(this);
        emailInput.setOnFocusChangeListener(this);

        view.findViewById(R.id.txtConditions).setOnClickListener(v -> {

            if (listener != null) {

                listener.onTermsClick();
            }
        });

        usernameInput.addTextChangedListener(usernameWatcher);
        emailInput.addTextChangedListener(emailWatcher);
        emailInput.setOnFocusChangeListener(emailFocusListener);
        passwordInput.addTextChangedListener(passwordWatcher);
        passwordInput.setOnFocusChangeListener(passwordFocusListener);
        repasswordInput.addTextChangedListener(repasswordWatcher);
        repasswordInput.setOnFocusChangeListener(repasswordFocusListener);
        termsCheckBox.setOnCheckedChangeListener(termsListener);

        builder.setView(view);

        // With null listeners, Cancel keeps AlertDialog's default dismiss, and Register gets its
        // handler in onResume.
        builder.setPositiveButton(R.string.register, null);

        builder.setNegativeButton(R.string.cancel, null);

        // The back press cannot close the form; only the buttons can. Set on the fragment, which
        // passes it to the dialog it shows.
        setCancelable(false);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Fails fast with ClassCastException when the host does not implement RegisterListener.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            listener = (RegisterListener) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onFocusChange(View view, boolean focus) {

    }
}
