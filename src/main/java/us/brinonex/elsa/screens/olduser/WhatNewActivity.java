/*
 * Runs a three-step walkthrough inside a single layout, where step 0 shows the what_new section,
 * step 1 the elsa section and step 2 the trial_7_day section, one at a time. The ready and cool
 * buttons move forward one step, and the back key moves backward, finishing the screen only from
 * step 0. The awesome button clears the imported-from-Parse flag on the stored profile and then
 * starts LoginHelper.login. The only state is the int currentStep, and updateStepVisibility has to
 * run after every change to it so the visible section matches.
 */
package us.brinonex.elsa.screens.olduser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.login.LoginHelper;
import us.brinonex.elsa.user.UserProfile;

public class WhatNewActivity extends ScreenBase {

    private LinearLayout whatNewLayout;
    private LinearLayout elsaLayout;
    private LinearLayout trial7DayLayout;

    private Button readyButton;
    private Button coolButton;
    private Button awesomeButton;

    /**
     * Index of the visible section, from 0 to 2. A value outside that range matches no case in
     * updateStepVisibility, so the visibility would be left as it was.
     */
    private int currentStep;

    @Override
    public String getScreenIdentifier() {
        return "Elsa What's New Screen";
    }

    /**
     * Back moves one step backward (2 to 1, 1 to 0) instead of leaving, and it finishes the screen
     * only at step 0. Super is never called, so the default back handling never runs.
     */
    @Override
    public void onBackPressed() {
        if (currentStep == 2) {
            currentStep = 1;
            updateStepVisibility();
            return;
        }

        if (currentStep == 1) {
            currentStep = 0;
            updateStepVisibility();
            return;
        }

        if (currentStep == 0) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.old_user);

        // bindViews must run before updateStepVisibility, because that method dereferences all
        // three layout fields.
        bindViews();

        currentStep = 0;
        updateStepVisibility();

        readyButton = (Button) findViewById(R.id.ready_let_go);
        readyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentStep = 1;
                updateStepVisibility();
            }
        });

        coolButton = (Button) findViewById(R.id.btnCool);
        coolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentStep = 2;
                updateStepVisibility();
            }
        });

        awesomeButton = (Button) findViewById(R.id.btnAwesome);
        awesomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile is changed and saved only when both a Preference and a stored
                // profile exist; login starts in every case.
                Preference preference = GlobalContext.get(GlobalContext.PREFS);
                if (preference != null && preference.getUserProfile() != null) {
                    UserProfile profile = preference.getUserProfile();
                    profile.setImportedFromParse(false);
                    preference.updateUserProfile(profile);
                }
                new LoginHelper(WhatNewActivity.this).login();
            }
        });

        // The resource text, the SubscriptionUtils trial-day text and the DAYS string are joined
        // with plain + before TextUtils.concat, which gets a single argument here. Any spacing
        // therefore has to come from the string resources themselves.
        TextView daysDescTv = (TextView) findViewById(R.id.trial_days_des);
        daysDescTv.setText(TextUtils.concat(getString(R.string.trial_days_des)
                + SubscriptionUtils.getTrialDaysText()
                + getString(R.string.DAYS)));
    }

    private void bindViews() {
        whatNewLayout = (LinearLayout) findViewById(R.id.what_new);
        elsaLayout = (LinearLayout) findViewById(R.id.elsa);
        trial7DayLayout = (LinearLayout) findViewById(R.id.trial_7_day);
    }

    /**
     * Shows the section for currentStep and hides the other two, so any step change needs only
     * this one call.
     */
    private void updateStepVisibility() {
        switch (currentStep) {
            case 0: {
                whatNewLayout.setVisibility(View.VISIBLE);
                elsaLayout.setVisibility(View.GONE);
                trial7DayLayout.setVisibility(View.GONE);
                break;
            }
            case 1: {
                whatNewLayout.setVisibility(View.GONE);
                elsaLayout.setVisibility(View.VISIBLE);
                trial7DayLayout.setVisibility(View.GONE);
                break;
            }
            case 2: {
                whatNewLayout.setVisibility(View.GONE);
                elsaLayout.setVisibility(View.GONE);
                trial7DayLayout.setVisibility(View.VISIBLE);
                break;
            }
        }

    }
}
