/*
 * Shows the assessment intro, marks the assessment test as started in prefs, and builds an
 * AssessmentHelper from the coach flag and recommendedBy in the intent. Close and start share
 * clickEnabled, so only one tap is handled. Close finishes the screen, and start asks the helper
 * to start the game with a StartFinishedCallback that re-enables taps when the request finishes.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.screens.base.ScreenBase;

public class AssessmentIntroScreen extends ScreenBase {
    private AnalyticsTracker analyticsTracker;
    /**
     * Shared by both buttons; the first tap clears it, and only StartButtonListener.enableClick
     * sets it back.
     */
    private boolean clickEnabled = true;
    private String recommendedBy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_intro_screen);

        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        boolean isFromCoach = getIntent().getBooleanExtra("is.from.coach", false);
        recommendedBy = getIntent().getStringExtra("recommended.by");

        //Update assessment test started.
        GlobalContext.get(GlobalContext.PREFS).updatedAssessmentTestStarted(true);

        // Create the assessmentHelper
        AssessmentHelper assessmentHelper = new AssessmentHelper(this, false, isFromCoach, recommendedBy);

        //Close button.
        ImageView closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!clickEnabled) return;
                // Close never re-enables taps because the screen finishes right after.
                clickEnabled = false;
                //Record event for "Assessment Intro Screen Cancel Button Press".
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.ASSESSMENT_INTRO_SCREEN_CANCEL_BUTTON_PRESS);
                }
                finish();
            }
        });

        // Start button.
        TextView startButton = (TextView) findViewById(R.id.start_button);
        startButton.setOnClickListener(new StartButtonListener(assessmentHelper));

    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Assessment Intro Screen";
    }

    /**
     * An inner class, so enableClick can write the outer screen's clickEnabled.
     */
    class StartButtonListener implements View.OnClickListener {

        private final AssessmentHelper assessmentHelper;

        StartButtonListener(AssessmentHelper assessmentHelper) {
            this.assessmentHelper = assessmentHelper;
        }

        public void enableClick() {
            clickEnabled = true;
        }

        @Override
        public void onClick(View view) {
            if (!clickEnabled) return;
            // Cleared before the request, so repeated taps on start or close are ignored until
            // StartFinishedCallback calls enableClick.
            clickEnabled = false;
            assessmentHelper.startAssessmentGame(new StartFinishedCallback(this));
            //Record event for "Assessment Intro Screen Start Button Press".
            if (analyticsTracker != null) {
                analyticsTracker.recordEvent(AnalyticsEvent.ASSESSMENT_INTRO_SCREEN_START_BUTTON_PRESS);
            }

        }
    }

}
