/*
 * Welcome screen shown before logging in with the stored profile. With zero trial days, it sets
 * the registration notification and logs in at once. If the profile's free trial has expired, it
 * logs in without setting that notification. Otherwise it shows the trial length and a greeting,
 * and the start button logs in. Back goes to LauncherActivity with app.exit.key instead of the
 * previous screen.
 */
package us.brinonex.elsa.screens.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.notification.GenericNotificationBuilder;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.launcher.LauncherActivity;
import us.brinonex.elsa.screens.login.LoginHelper;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.StringUtils;

public class WelcomeStartActivity extends ScreenBase {

    @Override
    public String getScreenIdentifier() {
        return "Elsa Welcome Aboard Screen";
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing LauncherActivity, and
     * app.exit.key is passed to it as true.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("app.exit.key", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There is no null check here: a Preference and a stored profile must already be bound.
        final Preference preference = GlobalContext.get(GlobalContext.PREFS);
        final UserProfile profile = preference.getUserProfile();
        final int trialDays = SubscriptionUtils.getTrialDays();

        if (trialDays == 0) {
            GenericNotificationBuilder.setNotificationForUserRegistration(WelcomeStartActivity.this);
            loginWithProfile(profile);
            return;
        }

        String freeTrialExpireDate = profile.getFreeTrial();
        // A positive day count from getDaysExpired skips the welcome layout and the notification.
        if (DateUtils.getDaysExpired(freeTrialExpireDate) > 0) {
            loginWithProfile(profile);
            return;
        }

        setContentView(R.layout.activity_elsa_welcome_start_using);
        GenericNotificationBuilder.setNotificationForUserRegistration(WelcomeStartActivity.this);

        Button startUsingElsaButton = (Button) findViewById(R.id.bt_start_using_elsa);
        startUsingElsaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithProfile(profile);
            }
        });

        // Referred users are shown seven extra days; for example, a 7-day trial displays 14.
        TextView contentDescription = (TextView) findViewById(R.id.content_access_description);
        // 7 more days for referred users
        contentDescription.setText(getString(R.string.welcome_start_using_content_1,
                String.valueOf(profile.isReferral() ? trialDays + 7 : trialDays)));

        TextView headerTitleTextView = (TextView) findViewById(R.id.tv_welcome);
        // Falls back to the email when the username is null or empty. The title text, the name and
        // "!" are joined with no separator.
        final String displayName = StringUtils.isNullOrEmpty(profile.getUsername()) ? profile.getEmail() : profile.getUsername();
        headerTitleTextView.setText(getResources().getString(R.string.welcome_start_using_title) + displayName + "!");
    }

    /**
     * Forwards this screen's upgrade.to.pro extra, defaulting to false, with the given profile.
     */
    private void loginWithProfile(UserProfile profile) {
        final boolean upgradeToPro = getIntent().getBooleanExtra("upgrade.to.pro", false);
        new LoginHelper(WelcomeStartActivity.this).login(profile, upgradeToPro);
    }

}
