/*
 * Focus-change listener that forwards every focus change to the registration activity's
 * validatePassword. It hands over the field given at construction, together with the view and its
 * focus state.
 */
package us.brinonex.elsa.screens.login;

import android.view.View;
import android.widget.EditText;

public final class EmailRegistrationFocusListener implements View.OnFocusChangeListener {

    private final EmailRegistrationScreenActivity activity;
    private final EditText emailField;

    public EmailRegistrationFocusListener(EmailRegistrationScreenActivity activity, final EditText emailField) {
        this.activity = activity;
        this.emailField = emailField;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        activity.validatePassword(emailField, v, hasFocus);
    }
}
