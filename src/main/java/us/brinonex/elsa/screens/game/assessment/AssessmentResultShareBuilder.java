/*
 * Builds an off-screen image that sums up an assessment result for sharing. createShareBitmap
 * first calls fillShareLayout, which inflates a dedicated layout and fills it with the overall
 * percentage, a level label from getLevelLabel and one row for each selected skill. It then
 * measures, lays out and snapshots that view into a Bitmap. The activity and finished-game data
 * are fixed at construction, while shareView is replaced by a fresh inflation on every
 * createShareBitmap call, so rows from an earlier call never carry over.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.assessment.Skill;
import us.brinonex.elsa.game.AssessmentGameFinishedData;
import us.brinonex.elsa.game.AssessmentSkillPercentageMap;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.ScoreFormatter;

class AssessmentResultShareBuilder {
    private final Activity activity;
    private final AssessmentGameFinishedData gameFinishedData;
    private View shareView;

    public AssessmentResultShareBuilder(Activity activity, AssessmentGameFinishedData gameFinishedData) {
        this.activity = activity;
        this.gameFinishedData = gameFinishedData;
    }

    private void fillShareLayout(View displayedView) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The displayed view's parent is passed only so layout params resolve; attachToRoot is
        // false, so the share view stays detached from the visible hierarchy.
        shareView = inflater.inflate(R.layout.assessment_results_screen_share_layout, (ViewGroup) displayedView.getParent(), false);

        // Set total EPS score
        float epsPercent = gameFinishedData.getEpsPercentage();
        TextView epsPercentView = shareView.findViewById(R.id.native_speaker_percentage);
        epsPercentView.setText(ScoreFormatter.getRoundedStringPercent(epsPercent));

        // Set level label
        TextView levelLabelView = shareView.findViewById(R.id.score_level);
        levelLabelView.setText(getLevelLabel(epsPercent));

        // Set "Your pronunciation scores" text
        TextView pronunciationScoreTextView = shareView.findViewById(R.id.pronunciation_score_title);
        LinearLayout skillsLayout = shareView.findViewById(R.id.skills_container);
        List<AssessmentSkillPercentageMap> worstSkills = new ArrayList<>();
        List<AssessmentSkillPercentageMap> bestSkills = new ArrayList<>();

        // Skills are split in one pass: below 80 go to worstSkills, 80 up to but not including 100
        // go to bestSkills, and 100 or above land in neither list.
        for (AssessmentSkillPercentageMap skillMap : gameFinishedData.getSkillPercentages()) {
            float percent = skillMap.getPercentage();
            if (percent < 80) { //group all below 80%
                worstSkills.add(skillMap);
            } else if (percent < 100) { //exclude 100%
                bestSkills.add(skillMap);
            }
        }

        int skillsDisplayed = 0;
        //Display worst skills; if empty then display best skills
        for (AssessmentSkillPercentageMap skillMap : (worstSkills.isEmpty() ? bestSkills : worstSkills)) {
            Skill skill = skillMap.getSkill();
            float percent = skillMap.getPercentage();

            ++skillsDisplayed;

            View skillView = inflater.inflate(R.layout.assessment_skill_entry_row, (ViewGroup) skillsLayout.getParent(), false);

            // A zero percentage gets a literal "0%" instead of the formatter's output.
            String percentageStr = (percent == 0.0f ? "0%" : ScoreFormatter.getRoundedStringPercent(percent));

            TextView tvPercentage = skillView.findViewById(R.id.skill_info);
            tvPercentage.setText(TextUtils.concat(skill.getName()+": "+percentageStr));

            ImageView imageView = skillView.findViewById(R.id.help_icon);
            imageView.setVisibility(View.GONE);

            ProgressBar progress = skillView.findViewById(R.id.skill_progress);
            progress.setMax(100);
            // The cast truncates, so 79.9 fills the bar to 79 of 100.
            progress.setProgress((int) percent);

            LinearLayout assessmentSkillEntryRowLayout = skillView.findViewById(R.id.assessment_skill_entry_row);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The bottom margin of 30 is in pixels, not density-independent units.
            params.setMargins(0, 0, 0, 30);
            assessmentSkillEntryRowLayout.setLayoutParams(params);

            skillsLayout.addView(skillView);
        }

        // Singular or plural title depending on the number of skills shown
        pronunciationScoreTextView.setText(activity.getResources().getString(
                skillsDisplayed == 1 ? R.string.pronunciation_score_title
                        : R.string.pronunciation_score_title_s));

        // With no rows (an empty skill list or every skill at 100 or above), the title is hidden
        // rather than left showing the plural text.
        pronunciationScoreTextView.setVisibility(skillsDisplayed > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Bounds are strict: 90.0 gives the advanced label and 90.1 native, 80.0 gives intermediate,
     * and 50.0 gives beginner.
     */
    private String getLevelLabel(float epsPercent) {
        if (epsPercent > 90) {
            return activity.getResources().getString(R.string.level_native);
        } else if (epsPercent > 80) {
            return activity.getResources().getString(R.string.level_advanced);
        } else if (epsPercent > 50) {
            return activity.getResources().getString(R.string.level_intermediate);
        } else {
            return activity.getResources().getString(R.string.level_beginner_);
        }
    }

    /**
     * Because the share view is detached, getRootView returns the share view itself. It is
     * measured with unspecified size, then laid out to the full screen size from the global device
     * config. After that the drawing cache is built and copied into the returned bitmap.
     */
    public Bitmap createShareBitmap(View displayedView) {
        fillShareLayout(displayedView);
        int width = GlobalContext.get(GlobalContext.DEVICE_CONFIG).screenWidth;
        int height = GlobalContext.get(GlobalContext.DEVICE_CONFIG).screenHeight;
        View view = shareView.getRootView();

        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.setDrawingCacheEnabled(true);
        view.layout(0, 0, width, height);
        view.buildDrawingCache(true);
        return Bitmap.createBitmap(view.getDrawingCache());
    }
}
