/*
 * Shows the outcome of a finished assessment game, read from the global context: the overall
 * native-speaker percentage with its level label, and one row per selected skill with a progress
 * bar. AssessmentGameHandler.isV2ResultsScreen picks one of two layouts and row styles, and every
 * v2-only lookup is guarded by that flag. Skills are sorted ascending and split at 80 and 100
 * percent, and only one of the two groups is listed. A single help popup serves both the screen
 * help icon and each row's info icon, which fill in its title and description before showing it.
 * The share and detailed-report buttons hand off to ShareClickListener and
 * AssessmentDetailedReportScreen.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.api.content.server.model.assessment.Skill;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.game.AssessmentGameFinishedData;
import us.brinonex.elsa.game.AssessmentSkillPercentageMap;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.widget.ListTagHandler;
import us.brinonex.elsa.utils.StringUtils;

public class AssessmentGameResultsScreen extends ScreenBase {
    /**
     * The popup and its two text views are shared by every help listener. They are assigned later
     * in onCreate, before any click can arrive, and the listeners read them only at click time.
     */
    private RelativeLayout helpPopupLayout;
    private TextView helpSkillName;
    private TextView helpSkillDescription;

    @Override
    public String getScreenIdentifier() {
        return "Elsa Assessment Game Results Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get finished game data
        final AssessmentGameFinishedData data = GlobalContext.get(GlobalContext.ASSESSMENT_FINISHED_GAME_DATA);

        // With no finished data there is nothing to show, so the activity closes at once, and the
        // return skips setContentView and every view lookup below.
        if (data == null) {
            finish();
            return;
        }

        // The tracker may be null, so each listener checks it before recording an event.
        final AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        boolean isV2Screen = AssessmentGameHandler.isV2ResultsScreen();
        int layoutId = (isV2Screen ? R.layout.activity_assessment_results_screen_v2 : R.layout.activity_assessment_results_screen);
        setContentView(layoutId);

        // Main layout
        final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);

        // Share icon
        ImageView shareView = (ImageView) findViewById(R.id.share_icon);
        // The icon is hidden, but its listener is still attached, so showing it again is enough to
        // enable sharing.
        shareView.setVisibility(View.GONE);
        shareView.setOnClickListener(new ShareClickListener(this, analyticsTracker, data, mainLayout));

        // Help icon
        ImageView helpView = (ImageView) findViewById(R.id.help_icon);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.ASSESSMENT_RESULT_SCREEN_SHARE_BUTTON_PRESS);
                }

                helpSkillName.setText(getResources().getString(R.string.assessment_result_screen_title));
                helpSkillDescription.setText(getResources().getString(R.string.assessment_result_screen_help_description));
                helpPopupLayout.setVisibility(View.VISIBLE);
            }
        });

        // Skill description view initialization
        helpPopupLayout = (RelativeLayout) findViewById(R.id.help_popup_layout);
        helpPopupLayout.setVisibility(View.GONE);

        helpSkillName = (TextView) findViewById(R.id.help_skill_name);
        helpSkillDescription = (TextView) findViewById(R.id.help_skill_description);

        final ImageView closeIcon = (ImageView) findViewById(R.id.help_close_icon);

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpPopupLayout.setVisibility(View.GONE);
            }
        });

        // Set Native %
        float assessmentResult = data.getEpsPercentage();
        TextView nativeView = (TextView) findViewById(R.id.native_speaker_percentage);
        nativeView.setText(ScoreFormatter.getRoundedStringPercent(assessmentResult, true));
        // The gauge takes an int rounded from the float score, and only the v2 layout is searched
        // for it.
        if (isV2Screen) {
            ProgressBar gaugeBar = (ProgressBar) findViewById(R.id.score_progress_bar);
            gaugeBar.setProgress(ScoreFormatter.getRoundedPercentage(assessmentResult));
        }

        // Set native score level text
        TextView nativeScoreLevelLabel = (TextView) findViewById(R.id.score_level);
        String scoreLevelText = AssessmentGameHandler.getNativeScoreLevel(this, assessmentResult);
        nativeScoreLevelLabel.setText(scoreLevelText);

        // Detailed report button
        View detailedReportButton = findViewById(R.id.detailed_report);
        detailedReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (analyticsTracker != null) {
                    analyticsTracker.recordEvent(AnalyticsEvent.ASSESSMENT_RESULT_SCREEN_DETAILED_REPORT_BUTTON_PRESS);
                }

                Intent detailedReportScreen = new Intent(AssessmentGameResultsScreen.this, AssessmentDetailedReportScreen.class);
                startActivity(detailedReportScreen);
            }
        });

        final LinearLayout skillsContainer = (LinearLayout) findViewById(R.id.skills_container);
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        List<AssessmentSkillPercentageMap> skillPercentageMapList = data.getSkillPercentages();
        int numScoredSkills = 0;
        List<AssessmentSkillPercentageMap> belowThresholdList = new ArrayList<>();
        List<AssessmentSkillPercentageMap> aboveThresholdList = new ArrayList<>();

        // Ascending order puts the weakest skill first, and both split lists keep that order.
        if (!skillPercentageMapList.isEmpty()) {
            // Sort by lowest percentage
            Collections.sort(skillPercentageMapList, new Comparator<AssessmentSkillPercentageMap>() {
                @Override
                public int compare(AssessmentSkillPercentageMap obj1, AssessmentSkillPercentageMap obj2) {
                    return Float.compare(obj1.getPercentage(), obj2.getPercentage());
                }
            });
        }

        // Split the list into two categories, one below the threshold and one above it but below a perfect mark
        for (AssessmentSkillPercentageMap cursor : skillPercentageMapList) {
            final float percentage = cursor.getPercentage();

            // Example: percentages 45, 85 and 100 give below [45] and above [85]. 100 lands in
            // neither list, so a perfect skill is never listed.
            if (percentage < 80.0F) {
                belowThresholdList.add(cursor);
            } else if (percentage < 100.0F) {
                aboveThresholdList.add(cursor);
            }
        }

        // Rows come from the below-80 group whenever it has any entry. Otherwise they come from
        // the 80 to 99.x group. Example: 85, 92 and 100 give rows for 85 and 92. If every skill is
        // at 100, both lists are empty and no rows are added.
        final List<AssessmentSkillPercentageMap> percentageMapList = belowThresholdList.isEmpty() ? aboveThresholdList : belowThresholdList;

        for (AssessmentSkillPercentageMap cursor : percentageMapList) {
            final Skill skill = cursor.getSkill();
            float percentage = cursor.getPercentage();
            // A zero score is shown as the literal "0%" instead of going through the formatter.
            String percentageVal = percentage == 0 ? "0%" : ScoreFormatter.getRoundedStringPercent(percentage);
            // Counts the rows actually added, which later picks the singular or plural title and
            // its visibility.
            numScoredSkills++;
            int layoutElement = isV2Screen ? R.layout.assessment_skill_entry_row_v2 : R.layout.assessment_skill_entry_row;
            // Inflating against the container's parent supplies layout params without attaching
            // the row. The row is added to skillsContainer at the end of the loop.
            View skillView = layoutInflater.inflate(layoutElement, (ViewGroup) skillsContainer.getParent(), false);

            if (isV2Screen) {
                // Planet icon
                ImageView planetView = (ImageView) skillView.findViewById(R.id.planet_icon);
                final ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
                // The icon link stays empty unless both the content holder and a theme matching
                // the skill id are found.
                String iconLink = "";

                if (contentHolder != null) {
                    Theme theme  = contentHolder.getThemeFromId(cursor.getSkill().getSkillId());
                    if (theme != null) {
                        iconLink = theme.getIconLink();
                    }
                }

                // A null link from the theme becomes empty, so Uri.parse never gets null. Glide
                // then shows planet_placeholder as the placeholder, fallback or error image.
                if (StringUtils.isNullOrEmpty(iconLink)) {
                    iconLink = "";
                }

                Uri url = Uri.parse(iconLink);
                Glide.with(this).load(url)
                        .placeholder(R.drawable.planet_placeholder)
                        .fallback(R.drawable.planet_placeholder)
                        .error(R.drawable.planet_placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade()).into(planetView);

                TextView scorePercentageLabel = (TextView) skillView.findViewById(R.id.score_percentage);
                scorePercentageLabel.setText(percentageVal);
            }

            TextView infoView = (TextView) skillView.findViewById(R.id.skill_info);
            // The v2 row shows only the name because its percentage has its own label. The classic
            // row joins the name, a colon and percentageVal into one text.
            CharSequence skillInfoStr = isV2Screen ? skill.getName(): TextUtils.concat(skill.getName() + ": " + percentageVal);
            infoView.setText(skillInfoStr);
            final ImageView infoIcon = (ImageView) skillView.findViewById(R.id.help_icon);
            infoIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The skill is captured per row, so each info icon shows its own skill. Name
                    // and description are parsed as HTML, and ListTagHandler handles the list tags
                    // in the description.
                    helpSkillName.setText(Html.fromHtml(skill.getName()));
                    helpSkillDescription.setText(Html.fromHtml(skill.getDescription(), null, new ListTagHandler()));
                    helpPopupLayout.setVisibility(View.VISIBLE);
                }
            });

            ProgressBar skillProgress = (ProgressBar) skillView.findViewById(R.id.skill_progress);
            skillProgress.setMax(100);
            // The cast truncates, so 79.9 fills 79 of 100 on the bar.
            skillProgress.setProgress((int) percentage);

            if (!isV2Screen) {
                LinearLayout skillElement = (LinearLayout) skillView.findViewById(R.id.assessment_skill_entry_row);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Classic rows get a 50-pixel bottom margin to space them apart.
                lp.setMargins(0, 0, 0, 50);
                skillElement.setLayoutParams(lp);
            }

            skillsContainer.addView(skillView);
        }

        if (!isV2Screen) {
            TextView titleText = (TextView) findViewById(R.id.pronunciation_score_title);
            // The singular title is used for exactly one row and the plural otherwise. With zero
            // rows the title is hidden.
            titleText.setText(getString(numScoredSkills == 1 ?
                    R.string.pronunciation_score_title : R.string.pronunciation_score_title_s));
            titleText.setVisibility(numScoredSkills > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
