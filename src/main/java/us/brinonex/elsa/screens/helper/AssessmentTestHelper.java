package us.brinonex.elsa.screens.helper;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.api.content.server.model.assessment.SkillPercentage;
import us.brinonex.elsa.api.user.server.model.post.AssessmentSkillResult;
import us.brinonex.elsa.api.user.server.model.receive.state.AssessmentTest;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Reads the latest assessment test from saved user state once, in the constructor. skills stays
 * empty if there is no user state, no tests, or content is unavailable.
 */
public class AssessmentTestHelper {
    private final String languageCode;
    private AssessmentTest assessmentTest;
    private final List<SkillPercentage> skills;
    private Preference preference;

    public AssessmentTestHelper(Context context) {
        // Captured once, so skill names and descriptions stay in the language selected at
        // construction.
        this.languageCode = LocaleHelper.getSelectedDisplayLanguageCode(context);
        this.preference = GlobalContext.get(GlobalContext.PREFS);
        this.skills = new ArrayList<>();

        loadSkills();
    }

    // Get the Elsa score from the assessment test. If not present, return the overall score
    public float getAssessmentEPSSCore() {
        // Prefers eps, then the overall score, then 0.
        if (assessmentTest != null && assessmentTest.getEps() != null) {
            return assessmentTest.getEps().floatValue();
        }

        return getOverallScore();
    }

    private float getOverallScore() {
        if (assessmentTest == null || assessmentTest.getOverallScore() == null) {
            return 0f;
        }

        return assessmentTest.getOverallScore().floatValue();
    }

    private void loadSkills() {
        // Cleared first so a second load cannot duplicate entries.
        skills.clear();
        if (preference != null) {
            UserState userState = preference.getUserState();

            // If the user state equals null, or if there are no assessments tests, there's nothing else to be done here
            if (userState == null || userState.getAssessmentTests() == null
                    || userState.getAssessmentTests().isEmpty()) {
                return;
            }

            // We've got data for the present user. Extract it from the user state object.
            List<AssessmentTest> tests = userState.getAssessmentTests();
            if (tests != null) {
                assessmentTest = selectTest(tests);
                // assessmentTest is kept even when content is unavailable, so the score getters
                // still work while skills stays empty.
                if (assessmentTest != null && isContentAvailable()) {

                    ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
                    if (assessmentTest.getResults() != null) {

                        // Check whether the scores are normalized (0-1) or already percentages
                        boolean isInPercentage = true;
                        for (AssessmentSkillResult result : assessmentTest.getResults()) {
                            float percentage = result.getFloatScore();
                            if (percentage > 1 || percentage < 0) {
                                isInPercentage = false;
                                break;
                            }
                        }

                        for (AssessmentSkillResult result : assessmentTest.getResults()) {
                            // Fetch the theme from the content holder module
                            if (contentHolder != null && contentHolder.getModules() != null) {

                                // Results whose skill id has no theme are dropped, so skills can
                                // be shorter than the results.
                                Theme theme = contentHolder.getThemeFromId(result.getSkillId());
                                if (theme != null) {

                                    // If the number is normalized, convert it to a percentage here.
                                    float score = result.getFloatScore();
                                    if (isInPercentage) {
                                        score *= 100f;
                                    }

                                    // We've got the theme too. Add a SkillPercentage object for this skill
                                    SkillPercentage skill = new SkillPercentage(result.getSkillId(),
                                            theme.getNamesI18n(languageCode),
                                            theme.getDescriptionI18n(languageCode), score);
                                    skills.add(skill);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Check if there is an assessment test in the given list. If not, return null.
    private AssessmentTest selectTest(List<AssessmentTest> tests) {
        if (tests == null || tests.isEmpty()) {
            return null;
        }

        // If there's only one test, return it.
        if (tests.size() == 1) {
            // A single test is returned without checking its score or date.
            return tests.get(0);
        }

        // There're multiple assessment tests. Get the one that's more recent.
        return findLatestTest(tests);
    }

    private AssessmentTest findLatestTest(List<AssessmentTest> tests) {
        // We're only interested in the assessment test with the most recent date.
        AssessmentTest assessmentTest = null;
        // A new format is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        for (AssessmentTest test : tests) {

            // Make sure that this test has an overall score, otherwise, skip it.
            if (test == null || test.getOverallScore() == null || StringUtils.isNullOrEmpty(test.getCreationDate())) {
                continue;
            }

            // If no assessment test had been found to return yet, then set this one as the one for now
            if (assessmentTest == null) {
                assessmentTest = test;
                continue;
            }

            try {

                // Take this test only if its creation date is after the current one's.
                Date creationDate = format.parse(test.getCreationDate());
                Date assessmentTestDate = format.parse(assessmentTest.getCreationDate());
                // Only a strictly later date replaces the candidate, so on a tie the earlier entry
                // in the list wins.
                if (creationDate.after(assessmentTestDate)) {
                    assessmentTest = test;
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return assessmentTest;
    }

    private boolean isContentAvailable() {
        return preference != null && preference.getContentPrefs().isContentsAvailable();
    }

    public AssessmentTest getAssessmentTest() {
        return assessmentTest;
    }

    public List<SkillPercentage> getSkills() {
        return skills;
    }
}
