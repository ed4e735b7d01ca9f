/*
 * Shows the assessment results stored in Preference as one row per sentence. Each row has the
 * sentence with each scored phoneme colored by its score type, the overall native score, and
 * buttons that replay the user's recording and the reference recording through one shared
 * SoundPlayer. AssessmentGameHandler picks the v1 or v2 layouts, separately for the results screen
 * and for the loading animation. Unless the screen was opened from the progress screen, a next
 * button leads home, first through a loading animation when the remote flag "flag_test_spinner" is
 * on. navigateToHome opens the home screen with the lesson plan overlay and finishes this screen.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nineoldandroids.animation.Animator;

import java.io.File;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.game.AssessmentGameResultEntry;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.home.HomeScreenActivity;
import us.brinonex.elsa.screens.widget.CircularProgressBarRoundedCorners;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ViewUtils;

public class AssessmentDetailedReportScreen extends ScreenBase {

    /**
     * Delay in milliseconds before the loading animation moves on; both the v2 Lottie path and the
     * v1 spinner use it.
     */
    public static final int ANIMATION_DURATION_MILLIS = 3000;
    private SoundPlayer soundPlayer;
    private View reportView;
    private ProgressBar spinner;
    private LinearLayout checkmarkLayout;
    private TextView transitionInfo;
    private ViewStub animationViewStub;
    /**
     * Set only in the v2 loading path; navigateToHome cancels it if it is still running.
     */
    private LottieAnimationView animationView;

    /**
     * Records the continue event and clears the stored game data, then starts home with CLEAR_TOP
     * so an existing home activity comes to the top and the activities above it close. The extra
     * asks home to show the lesson plan overlay.
     */
    private void navigateToHome() {
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(
                    AnalyticsEvent.ASSESSMENT_DETAILED_REPORT_SCREEN_CONTINUE_BUTTON_PRESS);

            // clear stored game data
            GlobalContext.bind(GlobalContext.ASSESSMENT_FINISHED_GAME_DATA, null);
        }
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("show.lesson.plan.overlay", true);
        startActivity(intent);

        if (animationView != null && animationView.isAnimating()) {
            animationView.cancelAnimation();
        }

        finish();
    }

    /**
     * The animation layout variant is chosen by isV2LoadingScreen, independently of the results
     * layout chosen in onCreate.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showLoadingAnimation() {
        //check if version2
        boolean useV2 = AssessmentGameHandler.isV2LoadingScreen();

        if (animationViewStub != null) {
            animationViewStub.setLayoutResource(useV2 ? R.layout.assessment_v2_animation_layout
                    : R.layout.assessment_loading_animation_layout);

            // A ViewStub leaves its parent once inflated, so this check makes later presses of the
            // next button do nothing instead of inflating again.
            if (animationViewStub.getParent() != null && animationViewStub.getParent() instanceof ViewGroup) {
                reportView = animationViewStub.inflate();
                // Touch event on animation view - Going to prevent the user from clicking on report view by making
                // lottie animation view stay in the front layer of view which will prevent from any click
                reportView.setOnTouchListener((view, motionEvent) -> true);

                if (useV2) {
                    reportView.setVisibility(View.VISIBLE);
                    animationView = findViewById(R.id.animation_view);
                    // v2 just waits ANIMATION_DURATION_MILLIS and then runs
                    // DetailedReportRunnable, which is built with this screen.
                    new Handler().postDelayed(new DetailedReportRunnable(this), ANIMATION_DURATION_MILLIS);
                } else {
                    // The v1 views exist only in the inflated v1 layout, so they can be looked up
                    // only after inflate.
                    spinner = findViewById(R.id.spinner);
                    checkmarkLayout = findViewById(R.id.checkmark_layout);
                    transitionInfo = findViewById(R.id.transition_info);

                    runSpinnerAnimation();
                }
            }
        }
    }

    /**
     * Shows the spinner for 3000 ms. It then fades the spinner out over 500 ms, hiding the info
     * text as the fade starts, and fades in the checkmark with the lesson-plan-ready text. After
     * another 500 ms it goes home, about 4 seconds in all.
     */
    private void runSpinnerAnimation() {
        if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
            GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEvent(AnalyticsEvent.TEST_SPINNER_SHOWN);
        }

        reportView.setVisibility(View.VISIBLE);

        // Wait for the animation duration, then continue to home
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Perform action on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Make sure the activity is opened
                        if (isActivityClosed()) {
                            return;
                        }

                        YoYo.with(Techniques.FadeOut).duration(500).withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                transitionInfo.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                spinner.setVisibility(View.INVISIBLE);

                                YoYo.with(Techniques.FadeIn).duration(500).playOn(checkmarkLayout);
                                checkmarkLayout.setVisibility(View.VISIBLE);
                                transitionInfo.setText(R.string.lesson_plan_ready);
                                transitionInfo.setVisibility(View.VISIBLE);

                                // This second delay gives the checkmark fade-in its 500 ms before
                                // the screen changes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Perform action on the main thread
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Make sure the activity is opened
                                                if (!isActivityClosed()) {
                                                    navigateToHome();
                                                }
                                            }
                                        });
                                    }
                                }, 500);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        }).playOn(spinner);
                    }
                });
            }
        }, ANIMATION_DURATION_MILLIS);
    }

    /**
     * Goes home only if the activity is still open, so a late delayed call does nothing.
     */
    public void continueToHomeIfOpen() {
        if (!isActivityClosed()) {
            navigateToHome();
        }
    }

    @Override
    public String getScreenIdentifier() {
        return "Lingo Assessment Detailed Report Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Preference pref = GlobalContext.get(GlobalContext.PREFS);
        // Without stored results there is nothing to render, so the app restarts and no layout is
        // set.
        if (pref == null || pref.getAssessmentGameResultEntries() == null) {
            // No results available, restart the app
            restartApp();
            return;
        }

        // Get results
        List<AssessmentGameResultEntry> resultEntries = pref.getAssessmentGameResultEntries();
        // isV2ResultsScreen chooses the results layout here, while the loading animation uses
        // isV2LoadingScreen, so the two can differ.
        boolean useV2 = AssessmentGameHandler.isV2ResultsScreen();
        setContentView(useV2 ? R.layout.activity_assessment_detailed_report_screen_v2
                : R.layout.activity_assessment_detailed_report_screen);

        animationViewStub = findViewById(R.id.animation_view_stub);

        // back button click action
        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // check if coming from progress screen
        View nextButton = findViewById(R.id.next_button);
        // Stays false when remote config is unavailable, so the button then goes straight home.
        boolean spinnerEnabled = false;
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (remoteConfig != null) {
            spinnerEnabled = remoteConfig.getBoolean("flag_test_spinner");
        }

        // Opened from the progress screen, the report is only for viewing and has no next button.
        if (!getIntent().getBooleanExtra("is.from.progress.screen", false)) {
            nextButton.setVisibility(View.VISIBLE);
            // A final copy is needed because the anonymous listener below captures it.
            final boolean finalSpinnerEnabled = spinnerEnabled;
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // check if spinner is enabled in firebase
                    if (finalSpinnerEnabled) {
                        showLoadingAnimation();
                    } else {
                        navigateToHome();
                    }
                }
            });
        } else {
            nextButton.setVisibility(View.GONE);
        }

        soundPlayer = new SoundPlayer(this);

        LinearLayout reportLayout = findViewById(R.id.report_container);
        LayoutInflater inflater = getLayoutInflater();
        // 1-based row number, used for the "1. " prefix and to detect the last row.
        int index = 0;

        for (AssessmentGameResultEntry entry : resultEntries) {
            index++;
            // The row is inflated against the container's parent for its layout params but not
            // attached there; it is added to reportLayout at the end of the loop.
            View entryView = inflater.inflate(
                    useV2 ? R.layout.assessment_v2_report_entry_row
                            : R.layout.assessment_report_entry_row,
                    (ViewGroup) reportLayout.getParent(), false);
            String prefix = index + ". ";

            // Sentence
            TextView sentenceText = entryView.findViewById(R.id.sentence);
            // The SPANNABLE buffer type makes getText return a Spannable, so color spans can be
            // added to it below.
            sentenceText.setText(TextUtils.concat(prefix + entry.getStreamSentence()), TextView.BufferType.SPANNABLE);

            Spannable sentenceSpanText = (Spannable) sentenceText.getText();

            // Phoneme indexes are relative to the bare sentence and the end index is inclusive, so
            // both are shifted by the prefix length and the end gets +1. Example: prefix "1. " has
            // 3 characters, so a phoneme at 0..2 is colored over 3 to 6 exclusive.
            for (Phoneme phoneme : entry.getAllPhonemes()) {
                // Phonemes with NO_SCORE keep the default text color.
                if (phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                    sentenceSpanText.setSpan(new ForegroundColorSpan(getResources().getColor(phoneme.getScoreType().getColor())),
                            prefix.length() + phoneme.getStartIndex(),
                            prefix.length() + phoneme.getEndIndex() + 1,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // Score
            float score = entry.getOverallNativeScorePercentage();

            if (useV2) {
                CircularProgressBarRoundedCorners progress = entryView.findViewById(R.id.score_progress_bar);
                progress.useRoundedCorners(true);
                progress.useGradientColors(true);
                progress.setBackgroundColor(ContextCompat.getColor(this,
                        R.color.words_practiced_underline));
                progress.setProgressWidth(ViewUtils.convertDpToPixel(5f, this));
                // The progress bar takes the percentage truncated to an int, e.g. 87.6 becomes 87.
                progress.setProgress((int) score);
            }

            TextView scoreText = entryView.findViewById(R.id.score);
            // Zero is shown as a literal "0%"; any other value goes through ScoreFormatter's
            // rounding.
            scoreText.setText(score == 0 ? "0%" : ScoreFormatter.getRoundedStringPercent(score));

            // User playback button
            ImageView userPlaybackButton = entryView.findViewById(R.id.user_playback_button);
            // Stops any clip already playing so only one plays at a time; a recording whose file
            // does not exist is ignored.
            userPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stop last playback
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.onStop();
                    }

                    // Playing audio file
                    File file = new File(FileUtils.getModifiedPathToAssessment(entry.getUserSoundPath()));
                    if (file.exists()) {
                        soundPlayer.playSound(file, null);
                    }
                }
            });

            // Reference playback button
            ImageView elsaPlaybackButton = entryView.findViewById(R.id.elsa_playback_button);
            // Reference playback works like the user button, using the reference sound path.
            elsaPlaybackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stop last playback
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.onStop();
                    }

                    // Playing audio file
                    File file = new File(FileUtils.getModifiedPathToAssessment(entry.getElsaSoundPath()));
                    if (file.exists()) {
                        soundPlayer.playSound(file, null);
                    }
                }
            });

            // v1 rows get a 70 px top margin, and the last row also gets a 120 px bottom margin;
            // setMargins takes raw pixels, not dp.
            if (!useV2) {
                // Adding top and bottom margins
                int topMargin = 70;
                LinearLayout entryLayout = entryView.findViewById(R.id.report_entry_layout);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, topMargin, 0, resultEntries.size() == index ? 120 : 0);
                entryLayout.setLayoutParams(layoutParams);
            }

            reportLayout.addView(entryView);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // soundPlayer is still null when onCreate returned early to restart the app; otherwise
        // playback stops once the screen is no longer visible.
        if (soundPlayer != null) {
            soundPlayer.onStop();
        }
    }
}
