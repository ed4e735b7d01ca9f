/*
 * Decides when to send an unregistered user to the sign-up screen. updateLessonFinishedCount adds
 * one to a counter in shared preferences, and canShowSignUp only reads that counter along with the
 * stored show status. showSignUpScreen stores today as the last shown day and opens the screen, so
 * a later check on the same day returns false.
 */
package us.brinonex.elsa.screens.dialogs;

import android.app.Activity;
import android.content.Intent;

import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.SignUpShowStatus;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.user.AccountHelper;
import us.brinonex.elsa.utils.DateUtils;

/**
 * Asks an unregistered user to sign up after every few finished lessons, at most once a day.
 */
public class SignUpScreenShowHelper {
    private static final String LESSON_COUNT_KEY = "sign.up.show.lesson.count";
    private static final int FIRST_PROMPT_LESSONS = 2;
    private static final int PROMPT_EVERY_LESSONS = 3;

    private final Activity activity;
    private final Preference preference;

    public SignUpScreenShowHelper(Activity activity, Preference preference) {
        this.activity = activity;
        this.preference = preference;
    }

    private int getLessonFinishedCount() {
        return preference != null ? preference.getPrefs().getInt(LESSON_COUNT_KEY, 0) : 0;
    }

    public void updateLessonFinishedCount() {
        if (preference != null) {
            preference.getPrefs().edit().putInt(LESSON_COUNT_KEY, getLessonFinishedCount() + 1).apply();
        }
    }

    public boolean canShowSignUp() {
        if (preference == null || AccountHelper.isRegisteredUser()) {
            return false;
        }
        SignUpShowStatus status = preference.getSignUpShowStatus();
        // Days are compared as the strings that today() produces from the current time.
        if (status != null && today().equals(status.getLastShownDay())) {
            return false;
        }
        int count = getLessonFinishedCount();
        // Example: counts 2, 5, 8 and 11 pass; 0, 1, 3, 4, 6 and 7 don't.
        return count >= FIRST_PROMPT_LESSONS && (count - FIRST_PROMPT_LESSONS) % PROMPT_EVERY_LESSONS == 0;
    }

    private String today() {
        return DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis());
    }

    public void showSignUpScreen() {
        if (preference != null) {
            SignUpShowStatus status = preference.getSignUpShowStatus();
            int shownCount = status != null ? status.getShownCount() : 0;
            // The shown count grows by one per call and starts from 0 when no status was stored.
            preference.updateSignUpShowStatus(new SignUpShowStatus(shownCount + 1, today()));
        }
        Intent intent = new Intent(activity, SignInSignUpScreenActivity.class);
        intent.putExtra("sign.in.screen.key", false);
        activity.startActivity(intent);
    }
}
