/*
 * Handles taps on the results share icon: it records the share event when a tracker exists and
 * starts a ShareImageTask. Its fields carry the screen, root layout and game data that the task's
 * runnable later reads through the task to build and send the image.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.RelativeLayout;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.game.AssessmentGameFinishedData;

class ShareClickListener implements View.OnClickListener {
    final AssessmentGameResultsScreen screen;
    final RelativeLayout layout;
    final AnalyticsTracker tracker;
    final AssessmentGameFinishedData data;

    ShareClickListener(AssessmentGameResultsScreen screen, AnalyticsTracker tracker, AssessmentGameFinishedData data, RelativeLayout mainLayout) {
        this.screen = screen;
        this.tracker = tracker;
        this.data = data;
        this.layout = mainLayout;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onClick(View view) {
        if (tracker != null) {
            tracker.recordEvent(AnalyticsEvent.ASSESSMENT_RESULT_SCREEN_SHARE_BUTTON_PRESS);
        }

        // A new task is created on every click because an AsyncTask instance can execute only
        // once.
        new ShareImageTask(this).execute();
    }
}
