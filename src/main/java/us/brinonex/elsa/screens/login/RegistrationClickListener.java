/*
 * Click listener holding two fields, a label text, a size and an enabled flag, all fixed at
 * construction. On each tap it passes them, with the clicked view, to the registration activity's
 * submitRegistration.
 */
package us.brinonex.elsa.screens.login;

import android.view.View;
import android.widget.EditText;

public final class RegistrationClickListener implements View.OnClickListener {

    private final EmailRegistrationScreenActivity activity;
    private final EditText passwordField;
    private final EditText emailField;
    private final String text;
    private final float size;
    private final boolean enabled;

    public RegistrationClickListener(EmailRegistrationScreenActivity activity, final EditText passwordField, final EditText emailField, final String text, final float size, final boolean enabled) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.emailField = emailField;
        this.text = text;
        this.size = size;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View v) {
        activity.submitRegistration(passwordField, emailField, text, size, enabled, v);
    }

}
