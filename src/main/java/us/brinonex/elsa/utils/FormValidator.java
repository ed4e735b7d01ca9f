/*
 * Validates sign-in and profile form fields, showing the matching string resource as an error on
 * the EditText or its TextInputLayout and returning whether the input passed; the string checks
 * isValidEmail and isValidPassword are shared by the field-level methods.
 */
package us.brinonex.elsa.utils;

import android.app.Activity;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.brinonex.elsa.R;

public class FormValidator {

    /**
     * Both fields are always checked, so both errors can show at once; each field first tests for
     * empty text, then for format.
     */
    public static boolean isFormValid(EditText emailInput, EditText passwordInput, Activity context) {
        boolean valid = true;
        if (emailInput.getText().toString().equals("")) {
            emailInput.setError(context.getString(R.string.enter_email));
            valid = false;
        } else if (!FormValidator.isValidEmail(emailInput.getText().toString())) {
            emailInput.setError(context.getString(R.string.enter_valid_email));
            valid = false;
        }

        if (passwordInput.getText().toString().equals("")) {
            passwordInput.setError(context.getString(R.string.enter_password));
            valid = false;
        } else if (!FormValidator.isValidPassword(passwordInput.getText().toString())) {
            passwordInput.setError(context.getString(R.string.password_validator));
            valid = false;
        }

        return valid;
    }

    public static boolean isValidEmail(Activity activity, EditText editText, TextInputLayout textInputLayout, boolean requestFocus) {
        String email = editText.getText().toString();

        if (!FormValidator.isValidEmail(email)) {
            textInputLayout.setError(activity.getString(R.string.enter_valid_email));
            if (requestFocus) {
                textInputLayout.requestFocus();
            }

            return false;
        }
        // Turning error display off clears any earlier message on the layout.
        textInputLayout.setErrorEnabled(false);
        return true;
    }

    public static boolean isValidEmail(String email) {
        Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                "[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = emailPattern.matcher(email);
        return matcher.matches();
    }

    public static boolean isValidName(Activity activity, EditText name, TextInputLayout nameLayout, boolean requestFocus) {
        // Empty text gets one message and 1 to 3 characters another, so "Ann" fails and "Anna"
        // passes; this method focuses the EditText, while the others focus the layout.
        if (name.getText().toString().length() <= 0) {
            nameLayout.setError(activity.getString(R.string.enter_your_name));
            if (requestFocus) {
                name.requestFocus();
            }

            return false;
        } else if (name.getText().toString().length() <= 3) {
            nameLayout.setError(activity.getString(R.string.username_must_3_chars));
            if (requestFocus) {
                name.requestFocus();
            }

            return false;
        }

        nameLayout.setErrorEnabled(false);
        return true;
    }

    public static boolean isValidPassword(String password) {
        // Accepts 6 to 50 characters inclusive, with no rule on content.
        return (password.length() > 5) && (password.length() < 51);
    }

    public static boolean isValidPhone(Activity activity, EditText phone, TextInputLayout phoneLayout, boolean requestFocus) {
        String phoneInput = phone.getText().toString();
        // Needs exactly 10 characters, all of them digits.
        boolean isPhoneNumberValid = !phoneInput.isEmpty() && Pattern.matches("[0-9]+", phoneInput) && phoneInput.length() == 10;
        // "0123456789" passes; "+123456789" or a nine-digit entry fails.
        if (!isPhoneNumberValid) {
            phoneLayout.setError(activity.getString(R.string.enter_valid_phone));

            if (requestFocus) {
                phoneLayout.requestFocus();
            }

            return false;
        }

        phoneLayout.setErrorEnabled(false);
        return true;
    }
}
