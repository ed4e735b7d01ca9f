/*
 * Checks FormValidator.isFormValid on two bare EditTexts in a Robolectric activity: empty fields
 * fail with one error each, a malformed email gets the valid-email error, and filled fields pass.
 */
package us.brinonex.elsa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.brinonex.elsa.R;

@RunWith(RobolectricTestRunner.class)
public class FormValidatorTest {

    @Test
    public void signUpFormNeedsAnEmailAndAPassword() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EditText email = new EditText(activity);
        EditText password = new EditText(activity);

        assertFalse(FormValidator.isFormValid(email, password, activity));
        assertEquals(activity.getString(R.string.enter_email), email.getError().toString());
        assertEquals(activity.getString(R.string.enter_password), password.getError().toString());

        // The password is still empty here, so the form fails either way; the check is that the
        // email error changes to the valid-email message.
        email.setText("not-an-email");
        assertFalse(FormValidator.isFormValid(email, password, activity));
        assertEquals(activity.getString(R.string.enter_valid_email), email.getError().toString());

        email.setText("learner@example.com");
        // Errors from the earlier calls stay on the fields, so they are cleared first; the
        // assertNull below then shows that a passing check sets no error.
        email.setError(null);
        password.setText("secret123");
        password.setError(null);
        assertTrue(FormValidator.isFormValid(email, password, activity));
        assertNull(email.getError());

        // A hyphen in a later part of the domain is a valid address too.
        email.setText("learner@mail.my-school.com");
        assertTrue(FormValidator.isFormValid(email, password, activity));
    }
}
