/*
 * Runs one curriculum exercise screen where the learner hears a reference sentence, records it and
 * gets scored feedback. Pronunciation games show it as underlined, colored phonemes; word and
 * sentence stress games show enlarged, colored syllables and bar images. onCreate loads
 * preferences and calls initViews, which wires every control and then shows the first question
 * through advanceToNextQuestion and loadNextQuestion. A recording starts in onRecordPressed, and
 * its outcome arrives in onStreamFinished or onTimeOut. Those build a GameScoreCalculator, store
 * it with the result in scoreCalculator and speechResult, update the attempt counters and
 * lastScoreType, then refresh hints, highlights and the score sound. Most view refreshes go
 * through updateButtonVisibility and updateFeedbackHint, which read these shared fields and return
 * early while screenStopped is set.
 */
package us.brinonex.elsa.screens.game.curriculum;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.StreamScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.StressMarkerScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.firestore.model.CustomList;
import us.brinonex.elsa.fonts.FiraSansMediumTextView;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.HandPointerTracker;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.dialogs.CustomListDialog;
import us.brinonex.elsa.screens.game.PopUpHandler;
import us.brinonex.elsa.screens.game.SNRNoticeHandler;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.curriculum.adapter.ViewPagerAdapter;
import us.brinonex.elsa.screens.game.curriculum.helper.DisableVideoHelper;
import us.brinonex.elsa.screens.game.curriculum.helper.ImageHelper;
import us.brinonex.elsa.screens.game.curriculum.helper.SwipeDetector;
import us.brinonex.elsa.screens.game.helper.FileDLHelper;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.UIHelper;
import us.brinonex.elsa.screens.game.helper.server.handler.StreamInitInfo;
import us.brinonex.elsa.screens.handpointer.GuidelineController;
import us.brinonex.elsa.screens.handpointer.TranslationType;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.screens.widget.FirasansToggleButton;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.sound.CachedSounds;
import us.brinonex.elsa.sound.MusicHolder;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DotProgressBar;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Word Stress Game Screen
 */
public class WordStressGameScreen extends GameBaseActivity implements GameInterface {
    /**
     * Holds the current feedback text. updateFeedbackHint sets its text and visibility after every
     * attempt and every button refresh. A tap on it plays the hint audio only when playHintsView
     * is visible.
     */
    private TextView hintsView;
    /**
     * Hint playback icon. Its visibility also tells the rest of the screen that a playable hint
     * audio file exists: playScoreFeedback, the hint text click and the panel slide-out all check
     * it before showing a guide or playing.
     */
    private ImageView playHintsView;
    /**
     * Shown for each new question only when flagCleanupLabel is set, and hidden again by
     * resetForNewAttempt as soon as a recording attempt begins.
     */
    private TextView tapToReadHint;

    /**
     * Circle and hand image that GuidelineController animates together to point at the hint
     * button. hideHandGuides sets both to GONE, and opening the details panel in regular mode
     * makes them INVISIBLE.
     */
    private ImageView circleBgPlayHint;
    private ImageView handGuidePlayHint;
    /**
     * Visible only while the player is playing, as set at the end of updateButtonVisibility.
     * Tapping it stops whatever sound is playing.
     */
    private View stopPlayHint;

    /**
     * Regular-mode view of the exercise sentence. Its text is rebuilt as a new Spannable on every
     * highlight pass, so styles never pile up across attempts. A tap plays the reference audio, or
     * downloads it first.
     */
    private TextView contentView;
    private ImageView playContentView;
    /**
     * Advanced-mode copy of the sentence, shown instead of contentView when regularFeedbackMode is
     * false. Touching a character opens word feedback for the character offset under the finger.
     */
    private FiraSansMediumTextView contentViewAdvanced;

    /**
     * Hand guide pair pointing at the reference speaker. It is animated only when that pointer is
     * not yet marked seen and the reference file is available.
     */
    private ImageView circleBgSpeaker;
    private ImageView handGuideSpeaker;

    /**
     * Starts and stops recording. Its tag under R.id.record_button names the mic pointer shown
     * last, and onRecordPressed reads it back to mark that pointer as seen.
     */
    private RecordButton recordButton;

    /**
     * Hand guide for the record button. Its animation is posted to run after layout, because its
     * end position is the circle's measured width.
     */
    private ImageView circleBgRecord;
    private ImageView handGuideRecord;

    /**
     * Plays back the user's last recording from the practice speech path. updateButtonVisibility
     * shows it only when attemptCount is above 1, that is, after the first completed attempt.
     */
    private ImageView playButton;

    /**
     * Hand guide for the ear button. It is shown when a hint finishes playing, unless the ear
     * pointer is already marked seen.
     */
    private ImageView circleBgEar;
    private ImageView handGuideEar;

    /**
     * Max is the exercise count outside word bank mode. Progress is set to currentQuestionIndex +
     * 1, so question index 0 fills one step and index 4 fills five.
     */
    private RoundCornerProgressBar gameProgressBar;

    /**
     * Arrow that toggles the slide-up details panel. It is rotated from 0 to 180 degrees when the
     * panel opens and from 180 to 0 on an instant reset.
     */
    private ImageView handle;
    /**
     * Skip controls are shown and enabled only when not recording, not playing and attemptCount is
     * above 1. In word bank mode they continue to the next entry instead of advancing the question
     * index.
     */
    private ImageView skipButton;
    /**
     * Opens the custom list dialog. updateSpeakerButtonVisibility disables it while recording or
     * playing.
     */
    private ImageView favButton;
    private LinearLayout skipButtonLayout;
    private TextView skipText;
    private ImageView skipButtonHand;
    private ImageView skipButtonBlueBackground;
    /**
     * Top control, drawn as a back arrow, that routes to onQuitPressed just like the system back
     * button.
     */
    private ImageView menuBar;

    /**
     * Banner shown for two seconds after a newly created custom list is found to contain this
     * exercise.
     */
    private LinearLayout addedToStudySetLayout;
    private TextView addedToStudySetText;

    /**
     * True while the slide-up panel with the pager is open. The handle, the details text and
     * swipes flip it; recording and moving to the next question force it back to false and close
     * the panel.
     */
    private boolean videoExpanded;

    /**
     * Circular nativeness score. It is shown only for pronunciation games in advanced mode, with a
     * result and no error notice.
     */
    private RelativeLayout circleProgressLayout;

    private ProgressBar circularProgressBar;
    private TextView percentText;
    private TextView nativeText;

    /**
     * Panel comparing what the user said with the correct sound or stress. It is visible only in
     * regular mode, with a result and no error notice.
     */
    private LinearLayout resultLayout;
    private TextView resultYouSaidText;
    private TextView resultCorrectSoundText;

    /**
     * Correct-answer image. It appears after a CORRECT score in regular mode and is hidden
     * whenever updateContentPanel runs with result reset.
     */
    private ImageView excellentCorrectFeedback;
    /**
     * Read from remote config in initViews. When true, advanced mode hides the nativeness circle
     * for results whose stream score is incorrect.
     */
    private boolean flagLimitRed;
    /**
     * Remote config flag. When true, the first-attempt hint is empty instead of a tutorial string
     * and the tap-to-read hint appears for each question. It also stops the speaker hand guide
     * from being animated when the screen opens.
     */
    private boolean flagCleanupLabel;

    /**
     * Its layout params are rebuilt on every panel slide. It sits above the content panel while
     * the panel is open and is centered when the panel is closed.
     */
    private LinearLayout exerciseLayout;

    // View pager
    private ViewPager viewPager;
    /**
     * Recreated in updateScreen for every question with the current content, image and video
     * paths. Both video paths are passed as empty strings when videoDisabled is true.
     */
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Kept so that updateScreen can remove the previous question's listener before adding a new
     * one. Without the removal, every question would stack another listener on the same pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page title under the pager, set from the adapter's text for the selected page in updateDots.
     */
    private TextView attrText;
    private LinearLayout dotLayout;
    private LinearLayout contentLayout;

    // Game type text view
    private TextView typeGameText;

    /**
     * Set when the user asks for a hint. It is cleared when reference audio starts or a hint
     * download fails. Stopping playback resets the content panel only when it is false.
     */
    private boolean hintRequested;

    // Preferences
    private Preference preference;

    // Hand pointer tracker
    private HandPointerTracker handPointerTracker;
    /**
     * Owns recording, stream IDs and dialogs. initViews creates it after uiHelper, because
     * uiHelper is one of its constructor arguments.
     */
    private GameScreenHelper gameScreenHelper;
    /**
     * Score for the latest attempt. It is null before the first result and after each reset or
     * question change, and most updaters return early or use an empty list when it is null.
     */
    private GameScoreCalculator scoreCalculator;
    private TextView moreDetailsText;
    private UIHelper uiHelper;

    /**
     * Outcome of the latest scored attempt. loadNextQuestion sets it to INCORRECT for every new
     * question, so hints stay visible until a CORRECT result hides them.
     */
    private ScoreType lastScoreType;
    /**
     * Set in onStop and cleared in onResume. updateButtonVisibility, updateFeedbackHint and the
     * user playback callbacks skip UI work while it is true.
     */
    private boolean screenStopped = false;

    // Last attempt #user's speech score result
    private SpeechRecorderResult speechResult;

    /**
     * Ten bar images for the expected stress, added in index order by initViews. showResultLayout
     * writes to at most the first ten slots.
     */
    private final List<ImageView> charCorrectViews = new ArrayList<>();
    /**
     * Ten bar images for the stress the user produced, index-aligned with charCorrectViews, so
     * slot i in both lists describes the same matched marker.
     */
    private final List<ImageView> charYouSaidViews = new ArrayList<>();

    // Monitor previous user's attempt count and success
    private int attemptCount = 1;
    // Monitor the incorrect score count
    private int incorrectCount = 0;
    // Monitor the time-out count
    private int timeoutCount = 0;

    // Regular (true) or advanced (false) feedback mode
    private boolean regularFeedbackMode = true;

    // Video
    private boolean videoDisabled = false;

    /**
     * Interface callback with no work on this screen. Dot progress is hidden instead from
     * updateFeedbackHint whenever recording is not active.
     */
    @Override
    public void onStartShowingDotProgress() {
    }

    /**
     * Makes the bar visible before setting its image, because updateContentPanel hides every bar
     * image with GONE when the content is reset.
     */
    private void showBarImage(int image, ImageView strImage) {
        strImage.setVisibility(View.VISIBLE);
        strImage.setImageResource(image);
    }

    /**
     * Plays the reference audio only if the file exists. On start it draws the sentence in
     * all-green example colors for the active mode. On finish it redraws the user's score colors
     * when a score exists and points at the record button as mic pointer 1.
     */
    private void playAudioFile(File file) {
        if (file.exists()) {
            player.playSound(file, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    updateButtonVisibility();
                    if (!regularFeedbackMode) {
                        updateAdvancedText(true);
                    } else {
                        // Passing true colors every underlined phoneme or stressed syllable green,
                        // so the text shows the target rather than the user's attempt while the
                        // reference plays.
                        updateContentHighlight(getContent().getPhonemes(), getContent().getStressMarkers(), true);
                    }
                }

                @Override
                public void onUpdate() {
                }

                @Override
                public void onFinished() {
                    updateScoreHighlight();
                    updateContentPanel(false, false);
                    updateButtonVisibility();
                    showRecordPointer(true);
                }
            });
        }
    }

    /**
     * Returns the cached sound ID for an arpabet key, or null when the map lacks the key.
     * showResultLayout uses null to hide the matching play icon and to make its click do nothing.
     */
    private Integer getArpabetSoundId(String key) {
        if (CachedSounds.getArpabetSoundMapList().containsKey(key)) {
            return CachedSounds.getArpabetSoundMapList().get(key);
        }
        return null;
    }

    /**
     * Enlarge and bold the stressed syllables of the content.
     *
     * @param stressMarkers - list of stress markers for the content.
     */
    private void highlightStressMarkers(List<WordStressMarker> stressMarkers) {
        // Without markers the current text is left untouched.
        if (stressMarkers == null || stressMarkers.isEmpty()) {
            return;
        }

        // Starting from a fresh Spannable of the plain sentence drops earlier colors, so each call
        // restyles from scratch.
        Spannable sb = new SpannableString(getContent().getSentence());
        for (WordStressMarker stressMarker : stressMarkers) {
            int start = 0, end = 0;
            try {
                start = stressMarker.getStartIndex();
                end = stressMarker.getEndIndex();
                // Marker end indices are inclusive. Adding one gives the exclusive end that
                // setSpan expects, so a marker from 2 to 4 styles characters 2, 3 and 4.
                end++;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // A marker that reaches past the text is skipped instead of being passed to setSpan,
            // which throws for out-of-range spans.
            if (end > sb.length()) {
                continue;
            }

            // Stressed syllables are drawn at 1.5 times the text size in black. Unlike
            // highlightStressSentence, no score color is applied here.
            sb.setSpan(new RelativeSizeSpan(1.5f), start, end, 0);
            sb.setSpan(new ForegroundColorSpan(Color.BLACK), start, end, 0);

            // Bold
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        contentView.setText(sb);
    }

    /**
     * Recolors the sentence for the current game type. Pronunciation reads only the phoneme list
     * and stress games read only the markers, which is why callers pass an empty list for the side
     * that is ignored.
     */
    private void updateContentHighlight(List<Phoneme> phonemes, List<WordStressMarker> stressMarkers, boolean showCorrectResult) {
        final int textLength = getContent().getSentence().length();

        switch (currentGame.getGameType()) {
            case PRONUNCIATION:
                Spannable sb = new SpannableString(getContent().getSentence());

                for (final Phoneme phoneme : phonemes) {
                    // A phoneme is skipped unless both inclusive indices lie between 0 and length
                    // minus 1. For a 5-character sentence, a phoneme ending at index 5 is dropped.
                    if (phoneme.getStartIndex() < 0 || phoneme.getStartIndex() >= textLength
                            || phoneme.getEndIndex() < 0 || phoneme.getEndIndex() >= textLength) {
                        continue;
                    }

                    // Every in-range phoneme is underlined, including NO_SCORE ones, which stay
                    // underlined but keep the default color.
                    sb.setSpan(new UnderlineSpan(), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (showCorrectResult) {
                        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darker_green)), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        if (phoneme.getScoreType() == PhonemeScoreType.NO_SCORE) {
                            continue;
                        }

                        int color;
                        // NORMAL maps to green, WARNING to the almost-correct color, and any other
                        // score type to red.
                        if (phoneme.getScoreType() == PhonemeScoreType.NORMAL) {
                            color = getResources().getColor(R.color.darker_green);
                        } else if (phoneme.getScoreType() == PhonemeScoreType.WARNING) {
                            color = getResources().getColor(R.color.color_speak_almost);
                        } else {
                            color = getResources().getColor(R.color.red);
                        }

                        sb.setSpan(new ForegroundColorSpan(color), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                }

                // Set the text color
                contentView.setText(sb);

                break;

            case WORD_STRESS:
            case SENTENCE_STRESS:
                highlightStressSentence(stressMarkers, showCorrectResult);
                break;

            default:
                break;
        }
    }

    /**
     * Highlight stressed syllables.
     *
     * @param stressMarkers - list of stress markers for the content.
     * @param showCorrectResult - indicates whether the content should be highlighted as correct color.
     * If it's false, each stressed syllable is colored by its decision score type.
     */
    private void highlightStressSentence(List<WordStressMarker> stressMarkers, boolean showCorrectResult) {
        // Unlike highlightStressMarkers, a null list also returns here, and the text keeps
        // whatever styling it already had.
        if (ListUtils.isNullOrEmpty(stressMarkers)) {
            return;
        }

        Spannable sb = new SpannableString(getContent().getSentence());
        for (WordStressMarker stressMarker : stressMarkers) {
            int start = 0, end = 0;
            try {
                start = stressMarker.getStartIndex();
                end = stressMarker.getEndIndex();
                end++;

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (end > sb.length()) {
                continue;
            }

            sb.setSpan(new RelativeSizeSpan(1.5f), start, end, 0);

            // In correct mode every marker is green. Otherwise each marker takes the color of its
            // decision score. A marker without a decision type is still enlarged and bold but
            // keeps the default color.
            if (showCorrectResult) {
                sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darker_green)), start, end, 0);

            } else {
                DecisionScoreType scoreType = stressMarker.getDecisionScoreType();
                if (scoreType != null) {
                    int color;
                    if (scoreType == DecisionScoreType.CORRECT) {
                        color = getResources().getColor(R.color.darker_green);

                    } else if (scoreType == DecisionScoreType.WARNING) {
                        color = getResources().getColor(R.color.color_speak_almost);

                    } else {
                        color = getResources().getColor(R.color.red);
                    }

                    sb.setSpan(new ForegroundColorSpan(color), start, end, 0);
                }
            }

            // Bold
            sb.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set the text color
        contentView.setText(sb);
    }

    /**
     * Plays a sound for the score type and updates views only when that sound ends. The result
     * panel, skip guide, hint guide and move-on toast therefore appear after the sound, not during
     * it.
     */
    private void playScoreFeedback(final ScoreType scoreType) {
        player.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND, new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onUpdate() {
            }

            @Override
            public void onFinished() {
                updateScoreView();
                updateButtonVisibility();
                // Shows the ear button after updateButtonVisibility has run, which overrides that
                // method's attemptCount rule for this moment.
                playButton.setVisibility(View.VISIBLE);

                if (scoreType != null) {
                    switch (scoreType) {
                        case CORRECT:
                            // Word bank sessions skip the skip-button guide, because their skip
                            // control continues to the next entry instead of advancing.
                            if (!isFromWordBank()) {
                                // Show skip button hand guide
                                showSkipHandGuide();
                            }
                            // Show correct animation
                            excellentCorrectFeedback.setVisibility(regularFeedbackMode ? View.VISIBLE : View.GONE);
                            break;

                        case ALMOST_CORRECT:
                        case INCORRECT:
                            Preference preference = GlobalContext.get(GlobalContext.PREFS);
                            // The move-on toast appears only once, as recorded in preferences, and
                            // only once attemptCount has reached 4. attemptCount starts at 1 and
                            // is raised before this runs, so that is after the third scored
                            // attempt. Onboarding games never show it.
                            if (!isOnBoardingGame() && !preference.isWordBankAlertShown() && attemptCount >= 4) {
                                skipText.setVisibility(View.VISIBLE);
                                AlertUtils.showToast(getString(R.string.move_on_description));
                                preference.updateWordBankAlertShown(true);
                            }

                            // Show play hint hand guide
                            if (playHintsView.getVisibility() == View.VISIBLE) {
                                showHintHandGuide();
                            }

                            // Network alert
                            if (speechResult != null && speechResult.getLostPackets() >= 1) {
                                // Shown when the last stream reported at least one lost packet.
                                AlertUtils.showShortToast(getString(R.string.network_connection_alert));
                            }

                            // Only the non-correct branch opens the result panel. On the timeout
                            // path speechResult can be null, and showResultLayout then hides the
                            // panel.
                            showResultLayout(true, speechResult);
                            break;

                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Resets all six dot images to white and hidden, shows one dot per adapter page, then marks
     * the selected position gray and sets the page title for it.
     */
    private void updateDots(ViewPagerAdapter viewPagerAdapter, int pos) {
        ImageView[] dots = new ImageView[6];
        dots[0] = (ImageView) findViewById(R.id.dot_0);
        dots[1] = (ImageView) findViewById(R.id.dot_1);
        dots[2] = (ImageView) findViewById(R.id.dot_2);
        dots[3] = (ImageView) findViewById(R.id.dot_3);
        dots[4] = (ImageView) findViewById(R.id.dot_4);
        dots[5] = (ImageView) findViewById(R.id.dot_5);

        for (ImageView dot : dots) {
            dot.setImageResource(R.drawable.dot_white);
            dot.setVisibility(View.GONE);
        }

        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            dots[i].setVisibility(View.VISIBLE);
        }

        dots[pos].setImageResource(R.drawable.dot_gray);

        // Update page title
        TextView attrText = (TextView) findViewById(R.id.tv_attr);
        attrText.setText(viewPagerAdapter.getTextAttr(pos));
    }

    private void showRecordPointer(boolean isRecord1) {
        // The tag is written before the early return, so a later record press still marks the
        // right pointer as seen even when no guide is drawn.
        recordButton.setTag(R.id.record_button, isRecord1 ? "mic_pointer_1" : "mic_pointer_2");

        // If record button was tapped -> not show record button pointer
        if (handPointerTracker.isPointerGameScreenMic1Shown() && handPointerTracker.isPointerGameScreenMic2Shown()) {
            return;
        }

        final RelativeLayout recordLayout = (RelativeLayout) findViewById(R.id.layout_record_button);
        // Parents stop clipping their children, so the hand image can be drawn outside the
        // button's bounds.
        recordLayout.setClipChildren(false);

        final RelativeLayout middleLayout = (RelativeLayout) findViewById(R.id.bottom_nav_layout);
        middleLayout.setClipChildren(false);

        // Posted to run after layout, when circleBgRecord has a measured width to use as the
        // animation's end value.
        circleBgRecord.post(new Runnable() {
            @Override
            public void run() {
                float translationStart = getResources().getDimension(R.dimen.translation_distance_of_hand_guide_record_button);
                float translationEnd = circleBgRecord.getWidth();

                GuidelineController.doTranslationAnimation(circleBgRecord, handGuideRecord,
                        TranslationType.TRANSLATION_X, translationStart, translationEnd);

                // Show pop up
                PopUpHandler popup = new PopUpHandler(WordStressGameScreen.this);
                // Pronunciation games get the sound-game message; every other type gets the
                // stress-game message.
                int resId = (currentGame.getGameType() == GameType.PRONUNCIATION) ? R.string.hand_pointer_record_sound_game_message : R.string.hand_pointer_record_stress_game_message;
                popup.showRecordGuideLine(recordButton, resId);
            }
        });
    }

    /**
     * Display result layout
     *
     * @param show
     * @param recorderResult
     */
    private void showResultLayout(boolean show, SpeechRecorderResult recorderResult) {
        // Any of these conditions hides the panel with INVISIBLE, which keeps its space in the
        // layout.
        if (hasErrorNotice() || !show || !regularFeedbackMode || recorderResult == null) {
            resultLayout.setVisibility(View.INVISIBLE);
            return;
        }

        resultLayout.setVisibility(View.VISIBLE);

        // Stress result layout
        LinearLayout resultYouSaidStress = (LinearLayout) findViewById(R.id.result_you_said_stress);
        LinearLayout resultCorrectStress = (LinearLayout) findViewById(R.id.result_correct_stress);
        // Sound result layout
        LinearLayout resultYouSaidSound = (LinearLayout) findViewById(R.id.result_you_said_sound);
        LinearLayout resultCorrectSound = (LinearLayout) findViewById(R.id.result_correct_sound);

        // Layout "You Said"
        RelativeLayout layoutYouSaid = (RelativeLayout) findViewById(R.id.layout_you_said);

        // Layout Correct Sound
        RelativeLayout layoutCorrectSound = (RelativeLayout) findViewById(R.id.layout_correct_sound);

        switch (currentGame.getGameType()) {
            case PRONUNCIATION:
                typeGameText.setText(getResources().getText(R.string.word_sound));
                resultYouSaidStress.setVisibility(View.GONE);
                resultCorrectStress.setVisibility(View.GONE);

                // Without a calculator the list is empty, which leads to the hide branch below.
                List<Phoneme> phonemes = scoreCalculator == null ? new ArrayList<>() : scoreCalculator.getDefaultPhonemesWithSpeechResults();
                // The panel is filled only when exactly one phoneme comes back; zero or several
                // phonemes hide it.
                if (phonemes.size() <= 1 && !phonemes.isEmpty()) {
                    // Result you said
                    String youSaidText = "";
                    // Result correct sound
                    String correctSound = "";

                    for (final Phoneme phoneme : phonemes) {
                        // Error strings hold the correct sound and the spoken sound separated by "
                        // - ", correct first. The display text and the arpabet keys are split the
                        // same way, and each side is wrapped in slashes when not empty.
                        if (phoneme.getErrorTypeArpabet().contains("-")) {
                            String errorResult[] = phoneme.getErrorType().split(" - ");
                            youSaidText += errorResult[1];
                            correctSound += errorResult[0];
                            resultYouSaidText.setText(!StringUtils.isNullOrEmpty(youSaidText) ? "/" + youSaidText + "/" : "");
                            resultCorrectSoundText.setText(!StringUtils.isNullOrEmpty(correctSound) ? "/" + correctSound + "/" : "");

                            final ImageView playAudioYouSaidSound = (ImageView) findViewById(R.id.iv_play_icon_red);
                            final ImageView playAudioCorrectSound = (ImageView) findViewById(R.id.play_icon_green);

                            String resultYouSaidArpabet[] = phoneme.getErrorTypeArpabet().split(" - ");
                            String youSaidArpabet = "";
                            String correctArpabet = "";

                            youSaidArpabet += resultYouSaidArpabet[1];
                            correctArpabet += resultYouSaidArpabet[0];

                            // The arpabet parts serve as keys into the cached sound map. A missing
                            // key leaves that play icon invisible, and its click does nothing.
                            final Integer youSaidArpabetId = getArpabetSoundId(youSaidArpabet);
                            final Integer correctArpabetId = getArpabetSoundId(correctArpabet);

                            playAudioYouSaidSound.setVisibility(youSaidArpabetId != null ? View.VISIBLE : View.INVISIBLE);
                            playAudioCorrectSound.setVisibility(correctArpabetId != null ? View.VISIBLE : View.INVISIBLE);

                            // Tapping anywhere in a row forwards to the matching play icon, so the
                            // null and recorder checks live only in the icon listeners.
                            layoutYouSaid.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    playAudioYouSaidSound.performClick();
                                }
                            });

                            layoutCorrectSound.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    playAudioCorrectSound.performClick();
                                }
                            });

                            playAudioYouSaidSound.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The sound repeats only when an ID exists and the recorder is
                                    // neither recording nor checking. Both start and finish
                                    // refresh the buttons so the record button tracks playback.
                                    if (youSaidArpabetId != null && !recorderHelper.isRecording() && !recorderHelper.isRecorderChecking()) {
                                        player.playRepeatingSound(youSaidArpabetId, SoundPlayer.SoundType.ELSA_SOUND, new SoundPlayer.SoundPlayerCallback() {
                                            @Override
                                            public void onStart() {
                                                updateButtonVisibility();
                                            }

                                            @Override
                                            public void onUpdate() {
                                            }

                                            @Override
                                            public void onFinished() {
                                                updateButtonVisibility();
                                            }
                                        });
                                    }
                                }
                            });

                            playAudioCorrectSound.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (correctArpabetId != null && !recorderHelper.isRecording() && !recorderHelper.isRecorderChecking()) {
                                        player.playRepeatingSound(correctArpabetId, SoundPlayer.SoundType.ELSA_SOUND, new SoundPlayer.SoundPlayerCallback() {
                                            @Override
                                            public void onStart() {
                                                updateButtonVisibility();
                                            }

                                            @Override
                                            public void onUpdate() {
                                            }

                                            @Override
                                            public void onFinished() {
                                                updateButtonVisibility();
                                            }
                                        });
                                    }
                                }
                            });

                            // Check text is color
                            if (lastScoreType == ScoreType.ALMOST_CORRECT) {
                                // ALMOST_CORRECT shows the spoken sound in the almost-correct
                                // color with a yellow icon; any other score type uses red.
                                resultYouSaidText.setTextColor(ContextCompat.getColor(this, R.color.color_speak_almost));
                                playAudioYouSaidSound.setImageResource(R.drawable.play_icon_yellow);

                            } else {
                                resultYouSaidText.setTextColor(ContextCompat.getColor(this, R.color.red));
                                playAudioYouSaidSound.setImageResource(R.drawable.play_icon_red);
                            }
                        } else {
                            // If the phoneme's arpabet error type has no dash, there is nothing to
                            // compare, so the whole panel is hidden.
                            resultLayout.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    resultLayout.setVisibility(View.INVISIBLE);
                }

                break;

            case WORD_STRESS:
            case SENTENCE_STRESS:
                // Word stress and sentence stress share one panel that hides the sound rows and
                // shows bar images instead.
                typeGameText.setText(getResources().getText(R.string.word_stress));
                resultYouSaidSound.setVisibility(View.GONE);
                resultCorrectSound.setVisibility(View.GONE);

                // Matched markers
                List<WordStressMarker> matchedMarkers = new ArrayList<>();

                // Expect markers
                List<WordStressMarker> expectMarkers = getContent().getStressMarkers();

                // Matching runs only for streams not judged incorrect; otherwise matchedMarkers
                // stays empty.
                if (!StreamScoreType.isIncorrect(recorderResult.getStreamScoreType())) {
                    // Found markers
                    matchedMarkers = getMarkersWithinWords(expectMarkers, recorderResult.getWordStressMarkers());
                }

                // An incorrect stream, or no marker inside the expected words, clears the spoken
                // bars and hides the panel. It returns before any correct bars are drawn.
                if (StreamScoreType.isIncorrect(recorderResult.getStreamScoreType()) || matchedMarkers.isEmpty()) {
                    for (ImageView charYouSaid : charYouSaidViews) {
                        charYouSaid.setImageResource(0);
                    }

                    resultLayout.setVisibility(View.INVISIBLE);
                    return;
                }

                // Only the first ten matches get a bar, one per image view. HIGH draws a stressed
                // red bar and LOW an unstressed red bar; any other score leaves that view as it
                // was.
                for (int i = 0; i < matchedMarkers.size(); i++) {
                    if (i < 10) {
                        String result = matchedMarkers.get(i).getScoreType().getScore();

                        if (result.equalsIgnoreCase(StressMarkerScoreType.HIGH.toString())) {
                            showBarImage(R.drawable.stress_bar_red, charYouSaidViews.get(i));
                        } else if (result.equalsIgnoreCase(StressMarkerScoreType.LOW.toString())) {
                            showBarImage(R.drawable.untress_bar_red, charYouSaidViews.get(i));
                        }
                    }
                }

                // Correct bars are computed for each matched marker in order, so correct bar j
                // lines up with spoken bar j.
                List<Integer> correctAnswer = getStressBarIds(expectMarkers, matchedMarkers);

                if (!correctAnswer.isEmpty()) {
                    for (int j = 0; j < correctAnswer.size(); j++) {
                        if (j < 10) {
                            showBarImage(correctAnswer.get(j), charCorrectViews.get(j));
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Getting markers within the words of expect markers
     *
     * @param expectMarkers
     * @param allStressMarkers
     * @return
     */
    private List<WordStressMarker> getMarkersWithinWords(List<WordStressMarker> expectMarkers, List<WordStressMarker> allStressMarkers) {
        // Keeps each result marker whose word span lies inside an expected marker's word span.
        // Output is grouped by expected-marker order, and a result marker enclosed by two expected
        // markers is added twice. Example: expected word 0–5 with result markers in words 0–5 and
        // 7–9 keeps only the first.
        List<WordStressMarker> matchedMarkers = new ArrayList<>();

        for (int i = 0; i < expectMarkers.size(); i++) {
            for (int j = 0; j < allStressMarkers.size(); j++) {
                if (allStressMarkers.get(j).getWordStartIndex() >= expectMarkers.get(i).getWordStartIndex() &&
                        allStressMarkers.get(j).getWordEndIndex() <= expectMarkers.get(i).getWordEndIndex()) {
                    matchedMarkers.add(allStressMarkers.get(j));
                }
            }
        }

        return matchedMarkers;
    }

    /**
     * Update content panel.
     *
     * @param updateResultText - hide the correct feedback and the result layout.
     * @param updateContentText - reset the content text and its highlight.
     */
    private void updateContentPanel(boolean updateResultText, boolean updateContentText) {
        // Hiding the result views first means a reset never leaves the previous attempt's panel or
        // correct image on screen.
        if (updateResultText) {
            // Hide correct animation
            excellentCorrectFeedback.setVisibility(View.GONE);
            // Hide result page
            showResultLayout(false, null);
        }

        // Update content color
        if (getContent() == null || StringUtils.isNullOrEmpty(getContent().getSentence())) {
            // With no sentence there is nothing to size or style.
            return;
        }

        final int textLength = getContent().getSentence().length();
        // Font size steps with sentence length: over 35 characters uses the three-line size, 16 to
        // 35 the two-line size, and 15 or fewer the default. A 20-character sentence takes the
        // two-line size. Both text views get the same size.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLength > 35 ? getResources().getDimension(R.dimen.size_content_3_line) : (textLength > 15) ? getResources().getDimension(R.dimen.size_content_2_line) : getResources().getDimension(R.dimen.game_content_size));
        contentViewAdvanced.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLength > 35 ? getResources().getDimension(R.dimen.size_content_3_line) : (textLength > 15) ? getResources().getDimension(R.dimen.size_content_2_line) : getResources().getDimension(R.dimen.game_content_size));
        switch (currentGame.getGameType()) {
            case PRONUNCIATION:
                // Pronunciation text is rebuilt only on reset. Regular mode gets every in-range
                // phoneme underlined without color, advanced mode gets plain text, and both sound
                // labels are cleared.
                if (updateContentText) {
                    final String sentence = getContent().getSentence();
                    SpannableString underlinedSpannable = new SpannableString(
                            sentence);
                    for (final Phoneme phoneme : getContent().getPhonemes()) {
                        if (phoneme.getStartIndex() < 0 || phoneme.getStartIndex() >= textLength
                                || phoneme.getEndIndex() < 0 || phoneme.getEndIndex() >= textLength) {
                            continue;
                        }
                        underlinedSpannable.setSpan(new UnderlineSpan(),
                                phoneme.getStartIndex(), phoneme.getEndIndex() + 1,
                                0);
                    }

                    contentView.setText(underlinedSpannable);
                    contentViewAdvanced.setText(sentence);

                    resultYouSaidText.setText("");
                    resultCorrectSoundText.setText("");
                }

                break;

            case WORD_STRESS:
            case SENTENCE_STRESS:
                // Stress games always use the regular view; onCreate also forces
                // regularFeedbackMode true for them.
                contentView.setVisibility(View.VISIBLE);
                contentViewAdvanced.setVisibility(View.GONE);

                // Stress markers
                List<WordStressMarker> stressMarkers = getContent().getStressMarkers();

                if (updateContentText) {
                    highlightStressMarkers(stressMarkers);
                }

                // On reset every bar image is hidden; showBarImage makes each one visible again
                // when a new result is drawn.
                if (updateContentText) {
                    // Hide stress images correct/incorrect
                    for (ImageView charCorrect : charCorrectViews) {
                        charCorrect.setVisibility(View.GONE);
                    }

                    for (ImageView charYouSaid : charYouSaidViews) {
                        charYouSaid.setVisibility(View.GONE);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Show animation content panel
     *
     * @param isShow
     */
    private void animateContentPanel(boolean isShow, boolean resetUi, boolean isAutoScroll) {
        // An open request counts a more-button press only when the user triggered it.
        // showVideoPage passes isAutoScroll true, so automatic opens are not tracked.
        if (isShow) {
            if (summaryTracker != null && !isAutoScroll) {
                summaryTracker.onMoreButtonPress();
            }

            // Panel contents become visible as the slide-in starts, while contentLayout itself is
            // set visible when it ends.
            Animation slideIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            contentLayout.startAnimation(slideIn);
            slideIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation arg0) {
                    // The exercise block is re-anchored above the content panel only while it is
                    // showing.
                    if (exerciseLayout.getVisibility() == View.VISIBLE) {
                        RelativeLayout.LayoutParams exerciseParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        exerciseParam.addRule(RelativeLayout.ABOVE, R.id.ln_content);
                        exerciseParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        exerciseLayout.setLayoutParams(exerciseParam);
                    }

                    contentLayout.setBackgroundResource(R.drawable.game_viewpager_bg);
                    attrText.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                    dotLayout.setVisibility(View.VISIBLE);
                    handle.setVisibility(View.VISIBLE);
                    ImageHelper.rotateImageView(0, 180, handle);
                    moreDetailsText.setVisibility(View.GONE);

                    // In regular mode the hint views are hidden under the open panel; in advanced
                    // mode the nativeness circle is hidden instead.
                    if (regularFeedbackMode) {
                        hintsView.setVisibility(View.INVISIBLE);
                        playHintsView.setVisibility(View.INVISIBLE);
                        handGuidePlayHint.setVisibility(View.INVISIBLE);
                        circleBgPlayHint.setVisibility(View.INVISIBLE);
                    } else {
                        circleProgressLayout.setVisibility(View.INVISIBLE);
                    }
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationEnd(Animation arg0) {
                    contentLayout.setVisibility(View.VISIBLE);
                }
            });

        } else {
            // resetUi skips the animation and applies the closed state at once. initViews uses
            // this when the question has no video.
            if (!resetUi) {
                Animation slideOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
                contentLayout.startAnimation(slideOut);
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation arg0) {
                    }

                    public void onAnimationRepeat(Animation arg0) {
                    }

                    // The closed state is applied after the slide-out ends. Then the hint, the
                    // hint guide or the nativeness score is restored, because opening the panel
                    // hid them.
                    public void onAnimationEnd(Animation arg0) {
                        attrText.setVisibility(View.GONE);
                        viewPager.setVisibility(View.GONE);
                        dotLayout.setVisibility(View.GONE);
                        contentLayout.setBackgroundResource(R.color.transparent);
                        handle.setVisibility(View.GONE);
                        moreDetailsText.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams exerciseParam = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        exerciseParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                        exerciseLayout.setLayoutParams(exerciseParam);

                        updateFeedbackHint();

                        if (regularFeedbackMode) {
                            // Show play hint hand guide
                            if (playHintsView != null && playHintsView.getVisibility() == View.VISIBLE) {
                                showHintHandGuide();
                            }
                        } else {
                            if (speechResult != null) {
                                updateNativenessScore();
                            }
                        }
                    }
                });

            } else {
                attrText.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                dotLayout.setVisibility(View.GONE);
                contentLayout.setBackgroundResource(R.color.transparent);
                ImageHelper.rotateImageView(180, 0, handle);
                handle.setVisibility(View.GONE);
                moreDetailsText.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checking marker within words.
     *
     * @param markers - List of markers
     * @param tempMarker
     * @return
     */
    private boolean containsMarker(List<WordStressMarker> markers, WordStressMarker tempMarker) {
        // A result marker counts as expected when it has the same word start and end and its
        // syllable range lies inside the expected one. Example: expected word 0–5 with syllable
        // 0–2; a result syllable 1–2 in word 0–5 matches, while one at 3–5 does not.
        for (WordStressMarker marker : markers) {
            if (tempMarker.getWordStartIndex() == marker.getWordStartIndex()
                    && tempMarker.getWordEndIndex() == marker.getWordEndIndex()
                    && tempMarker.getStartIndex() >= marker.getStartIndex()
                    && tempMarker.getEndIndex() <= marker.getEndIndex()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getting stress bar
     *
     * @param expectMarkers
     * @param allStressMarkers
     * @return
     */
    private List<Integer> getStressBarIds(List<WordStressMarker> expectMarkers, List<WordStressMarker> allStressMarkers) {
        // Maps each result marker, in order, to a green stressed bar when it matches an expected
        // marker and to a green unstressed bar otherwise. The output is as long as the input.
        final List<Integer> stressBars = new ArrayList<>();
        for (WordStressMarker tempMarker : allStressMarkers) {
            if (containsMarker(expectMarkers, tempMarker)) {
                stressBars.add(R.drawable.stress_bar_green);

            } else {
                stressBars.add(R.drawable.unstress_bar_green);
            }
        }

        return stressBars;
    }

    /**
     * Finds views, reads remote config flags, wires listeners and then shows the first question.
     * The bar image lists and handle are filled only after advanceToNextQuestion, so the first
     * question's reset sees those lists empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View rootView) {
        circleProgressLayout = (RelativeLayout) findViewById(R.id.layout_circle_progress);
        percentText = (TextView) findViewById(R.id.tvPercent);
        nativeText = (TextView) findViewById(R.id.tv_native);
        circularProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar);
        resultLayout = (LinearLayout) findViewById(R.id.ln_result);

        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // Without remote config both flags keep their default false, the mode toggle stays hidden
        // and the logo is shown.
        if (remoteConfig != null) {
            // Flag limit red
            flagLimitRed = remoteConfig.getBoolean("flag_limit_red");
            // Flag cleanup label
            flagCleanupLabel = remoteConfig.getBoolean("flag_cleanup_label");

            // Only pronunciation games offer the regular/advanced toggle.
            if (currentGame.getGameType() == GameType.PRONUNCIATION) {
                summaryTracker.switchFeedbackMode(regularFeedbackMode);

                FirasansToggleButton showResultToggle = (FirasansToggleButton) findViewById(R.id.toggle_mode);
                showResultToggle.setVisibility(View.VISIBLE);
                showResultToggle.setOnStateChangeListener(new FirasansToggleButton.OnStateChangeListener() {
                    @Override
                    public void onStateChanged(boolean isOn) {
                        // Switching mode rebuilds every mode-dependent view from the stored
                        // result: hint, correct image, nativeness score, result panel, which text
                        // view shows, and highlight. Hint and nativeness refreshes are skipped
                        // while the panel is open.
                        regularFeedbackMode = isOn;
                        summaryTracker.switchFeedbackMode(regularFeedbackMode);

                        if (!videoExpanded) {
                            updateFeedbackHint();
                        }

                        excellentCorrectFeedback.setVisibility(isOn && lastScoreType != null && lastScoreType == ScoreType.CORRECT ? View.VISIBLE : View.GONE);

                        if (speechResult != null && !videoExpanded) {
                            updateNativenessScore();
                        }

                        showResultLayout(true, speechResult);
                        contentView.setVisibility(isOn ? View.VISIBLE : View.GONE);
                        contentViewAdvanced.setVisibility(isOn ? View.GONE : View.VISIBLE);

                        // With a score, the new mode's colors are drawn; without one, the panel is
                        // reset to the plain sentence.
                        if (scoreCalculator != null) {
                            updateScoreHighlight();

                        } else {
                            updateContentPanel(true, true);
                        }

                        // Using the toggle marks the switch-mode pointer as seen, saves it, and
                        // clears all guides.
                        handPointerTracker.setPointerSwitchModeShown(true);
                        preference.updateHandPointerTracker(handPointerTracker);
                        hideHandGuides();
                        trackHintShown();
                    }
                });
            }
        } else {
            // Show logo
            ImageView logoView = (ImageView) findViewById(R.id.iv_logo);
            logoView.setVisibility(View.VISIBLE);
        }

        trackUserProperties();

        // UI helper.
        uiHelper = new UIHelper(this, rootView);

        // Game screen helper.
        gameScreenHelper = new GameScreenHelper(this, summaryTracker, player, recorderHelper, uiHelper);

        currentGame.getGameData();

        attrText = (TextView) findViewById(R.id.tv_attr);
        dotLayout = (LinearLayout) findViewById(R.id.ln_dot);
        contentLayout = (LinearLayout) findViewById(R.id.ln_content);

        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Keeps up to ten pages on each side of the current one alive, so swiping does not rebuild
        // them.
        viewPager.setOffscreenPageLimit(10);

        // Set dot progress color
        DotProgressBar dotProgressBar = (DotProgressBar) findViewById(R.id.dot_progress_bar);
        dotProgressBar.init(R.color.black);

        // Type game
        typeGameText = (TextView) rootView.findViewById(R.id.type_game);
        exerciseLayout = (LinearLayout) findViewById(R.id.exercise_layout);

        // Content
        contentView = (TextView) findViewById(R.id.content_view);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a local reference file, a tap downloads it and plays it on success, but
                // only when flagLazyLoadingSpeakerVisibility is set; otherwise the tap is ignored.
                // With the file present, playback is refused while recording or checking.
                if (!isReferenceFileAvailable()) {
                    // Do nothing if visibility is disabled for feature.
                    if (!flagLazyLoadingSpeakerVisibility) {
                        return;
                    }

                    // No reference audio - download it then play it.
                    downloadFileWithProgress(getAudioLink(), getAudioPath(false),
                            FileDLHelper.FileType.AUDIO_REFERENCE, "", new SuccessFailureCallback() {
                                @Override
                                public void onSuccess() {
                                    autoPlayReferenceAudio();
                                }

                                @Override
                                public void onFailure() {
                                }
                            }, true);

                } else if (!recorderHelper.isRecording() && !recorderHelper.isRecorderChecking()) {
                    // Play reference audio file.
                    autoPlayReferenceAudio();
                }
            }
        });

        // Content speak
        playContentView = (ImageView) findViewById(R.id.play_content_view);
        playContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to contentView so both controls share the same download and playback
                // rules.
                contentView.performClick();
            }
        });

        // Advanced text
        contentViewAdvanced = (FiraSansMediumTextView) findViewById(R.id.content_view_advanced);
        contentViewAdvanced.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch opens word feedback. Returning false lets the view still
                // handle the rest of the gesture.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int offset = contentViewAdvanced.getOffsetForPosition(event.getX(), event.getY());
                    gameScreenHelper.showWordFeedbackDialog(offset, speechResult, scoreCalculator, getContent().getSentence(), getAudioPath(), AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH);
                }
                return false;
            }
        });

        contentView.setVisibility(regularFeedbackMode ? View.VISIBLE : View.GONE);
        contentViewAdvanced.setVisibility(regularFeedbackMode ? View.GONE : View.VISIBLE);

        // Speaker
        circleBgSpeaker = (ImageView) findViewById(R.id.circle_bg_speaker);
        handGuideSpeaker = (ImageView) findViewById(R.id.hand_guide_speaker);

        // Result
        resultYouSaidText = (TextView) findViewById(R.id.tv_result_you_said);
        resultCorrectSoundText = (TextView) findViewById(R.id.tv_result_correct_sound);

        // More details
        moreDetailsText = (TextView) findViewById(R.id.txtMoreDetails);

        // Tap to read hint
        tapToReadHint = (TextView) findViewById(R.id.tap_to_read_hint);

        // User hint
        playHintsView = (ImageView) findViewById(R.id.play_hints_view);
        playHintsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playHint();
            }
        });

        hintsView = (TextView) findViewById(R.id.hints_view);
        hintsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With cleanup labels off, the two tutorial hint texts do nothing when tapped. Any
                // other hint plays its audio when the play icon is visible.
                if (!flagCleanupLabel && (hintsView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.tut_underlined_hint)) || hintsView.getText().toString().equalsIgnoreCase(getResources().getString(R.string.tut_big_font_hint)))) {
                    return;
                }

                // Click on hint to open audio
                if (playHintsView.getVisibility() == View.VISIBLE) {
                    playHint();
                }
            }
        });

        circleBgPlayHint = (ImageView) findViewById(R.id.circle_bg_play_hint);
        handGuidePlayHint = (ImageView) findViewById(R.id.hand_guide_play_hint);

        stopPlayHint = findViewById(R.id.stop_play_hint);
        stopPlayHint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The UI is restored only if the player reports it has stopped. The content panel
                // is reset only when the stopped audio was not a requested hint.
                player.onStop();
                if (!player.isPlaying()) {
                    updateButtonVisibility();
                    stopPlayHint.setVisibility(View.GONE);
                    if (!hintRequested) {
                        updateContentPanel(false, false);
                    }
                }
            }
        });

        // Excellent correct feedback
        excellentCorrectFeedback = (ImageView) findViewById(R.id.iv_excellent_correct_feedback);

        // Progress Bar
        gameProgressBar = (RoundCornerProgressBar) findViewById(R.id.game_progress_bar);
        // Word bank sessions show their own progress instead of an exercise count.
        if (!isFromWordBank()) {
            gameProgressBar.setMax(getExercises().size());
        } else {
            showWordBankProgress(gameProgressBar, null);
        }

        // Menu bar
        menuBar = (ImageView) rootView.findViewById(R.id.menu_bar);

        changeCloseIconToBackArrow(menuBar);

        menuBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuitPressed();
            }
        });

        // Record
        circleBgRecord = (ImageView) rootView.findViewById(R.id.circle_bg_record);
        handGuideRecord = (ImageView) rootView.findViewById(R.id.hand_guide_record);
        recordButton = (RecordButton) rootView.findViewById(R.id.record_button);
        recordButton.setImageResId(R.drawable.game_mic_selector);
        recordButton.setRecorderWavColor(R.color.mic_recorder_green_wav_color);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRecordPressed();
            }
        });

        // A long press records just like a tap and consumes the event.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onRecordPressed();
                return true;
            }
        });

        // Ear
        circleBgEar = (ImageView) rootView.findViewById(R.id.circle_bg_ear);
        handGuideEar = (ImageView) rootView.findViewById(R.id.hand_guide_ear);

        playButton = (ImageView) rootView.findViewById(R.id.play_button);
        playButton.setVisibility(View.GONE);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // User playback is blocked while recording.
                if (recorderHelper.isRecording()) {
                    return;
                }

                // Pressing the ear marks its pointer as seen, saves it and clears all guides
                // before playing.
                handPointerTracker.setPointerGameScreenEarShown(true);
                preference.updateHandPointerTracker(handPointerTracker);
                hideHandGuides();

                File file = new File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH);
                // Play user practice file.
                if (file.exists()) {
                    summaryTracker.onUserPlaybackButtonPress();
                    updateContentPanel(false, false);
                    player.playSound(file, new SoundPlayer.SoundPlayerCallback() {
                        @Override
                        public void onStart() {
                            // These callbacks can arrive after onStop, so they do nothing once the
                            // screen is stopped.
                            if (screenStopped) {
                                return;
                            }
                            updateButtonVisibility();
                            // The icon shows inactive during playback; the next
                            // updateButtonVisibility call sets it back to the ear selector.
                            playButton.setImageResource(R.drawable.ear_icon_inactive);
                        }

                        @Override
                        public void onUpdate() {
                        }

                        @Override
                        public void onFinished() {
                            if (screenStopped) {
                                return;
                            }
                            updateButtonVisibility();
                            showRecordPointer(false);
                        }
                    });

                } else {
                    AlertUtils.showShortToast(getString(R.string.curriculum_no_voice_recorder));
                }
            }
        });

        skipButtonHand = (ImageView) findViewById(R.id.skip_button_hand);
        skipButtonBlueBackground = (ImageView) findViewById(R.id.skip_button_blue_background);

        // Skip
        skipButton = (ImageView) rootView.findViewById(R.id.skip_button);
        skipButtonLayout = (LinearLayout) rootView.findViewById(R.id.skip_button_layout);

        // Favorites
        favButton = rootView.findViewById(R.id.fav_button);

        // Skip text button
        skipText = (TextView) rootView.findViewById(R.id.skip_text);
        // Hide skip text.
        skipText.setVisibility(View.INVISIBLE);
        skipButtonLayout.setVisibility(View.INVISIBLE);
        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In word bank mode the text continues to the next entry; otherwise it reuses the
                // skip layout's listener.
                if (isFromWordBank()) {
                    onWordBankContinueButtonPress();
                } else {
                    skipButtonLayout.performClick();
                }
            }
        });

        skipButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isFromWordBank()) {
                    // Trigger word bank continue button.
                    onWordBankContinueButtonPress();
                } else {
                    // Normal next button handling.
                    FrameLayout handLayout = (FrameLayout) findViewById(R.id.layout_hand);
                    // Clipping is turned back on for the skip guide's parents, undoing what
                    // showSkipHandGuide turned off.
                    handLayout.setClipChildren(true);

                    LinearLayout skipLayout = (LinearLayout) findViewById(R.id.layout_skip_button);
                    skipLayout.setClipChildren(true);

                    hideHandGuides();
                    handPointerTracker.setPointerGameScreenSkipShown(true);
                    preference.updateHandPointerTracker(handPointerTracker);

                    // Track skip button press.
                    summaryTracker.onSkipButtonPress();

                    // Move to next question.
                    advanceToNextQuestion();
                }
            }
        });

        // Disable video
        videoDisabled = new DisableVideoHelper().isVideoDisabled(getModuleId(), getLessonId());

        // Show the first question
        advanceToNextQuestion();

        // View pager bar
        handle = (ImageView) findViewById(R.id.handle);

        // Reset the content panel when there is no video
        if (StringUtils.isNullOrEmpty(getYoutubeVideoPath()) &&
                StringUtils.isNullOrEmpty(getYoutubeVideoPathI18n())) {
            // With no video in either language, the panel starts closed without animation.
            setContentPanelVisible(videoExpanded, true);
        }

        handle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handle and the details text both toggle the same flag, so either one can
                // open or close the panel.
                videoExpanded = !videoExpanded;
                setContentPanelVisible(videoExpanded, false);
            }
        });

        moreDetailsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoExpanded = !videoExpanded;
                setContentPanelVisible(videoExpanded, false);
            }
        });

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.gesture_layout);
        // Swiping up opens the panel and swiping down closes it, each only when the pager is in
        // the opposite state, so repeated swipes do not replay the animation.
        SwipeDetector swipeDetector = new SwipeDetector(this);
        layout.setOnTouchListener(swipeDetector);
        swipeDetector.setSwipeListener(new SwipeDetector.OnSwipeListener() {
            @Override
            public void onSwipeTop() {
                //show layoutView panel
                if (viewPager.getVisibility() != View.VISIBLE) {
                    videoExpanded = true;
                    setContentPanelVisible(videoExpanded, false);
                }
            }

            @Override
            public void onSwipeBottom() {
                //hide layoutView panel
                if (viewPager.getVisibility() == View.VISIBLE) {
                    videoExpanded = false;
                    setContentPanelVisible(videoExpanded, false);
                }
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
            }
        });

        // Added in index order, so list position i is the bar slot i that showResultLayout writes.
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_0));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_1));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_2));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_3));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_4));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_5));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_6));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_7));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_8));
        charCorrectViews.add((ImageView) findViewById(R.id.char_correct_9));

        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_0));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_1));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_2));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_3));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_4));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_5));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_6));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_7));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_8));
        charYouSaidViews.add((ImageView) findViewById(R.id.char_you_said_9));

        // Show reference audio pointer if it has not yet shown.
        if (!flagCleanupLabel) {
            // Called only when cleanup labels are off; animateSpeakerHandGuide then checks its own
            // pointer flag and the reference file.
            animateSpeakerHandGuide();
        }
    }

    /**
     * Play hint audio for user request via hint button.
     *
     * @param audioFile
     */
    private void playHintAudio(final File audioFile) {
        // Does nothing if the file is missing. Otherwise it records whether the hint was
        // automatic, plays the file, refreshes buttons on start and finish, and points at the ear
        // button afterwards.
        if (audioFile.exists()) {
            if (summaryTracker != null) {
                summaryTracker.onHintPlayButtonPress(feedbackInfo != null && feedbackInfo.isAutoHint());
            }

            // Play the audio file
            player.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    updateButtonVisibility();
                }

                @Override
                public void onUpdate() {
                }

                @Override
                public void onFinished() {
                    updateButtonVisibility();
                    // Show ear button hand guide.
                    showEarHandGuide();
                }
            });
        }
    }

    /**
     * Show text view "Added to your study set"
     */
    void showAddedToStudySet(String message) {
        // Hides itself after 2000 ms through a main-thread handler. A second call within that time
        // posts another hide without cancelling the first.
        addedToStudySetText.setText(message);
        addedToStudySetLayout.setVisibility(View.VISIBLE);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAddedToStudySet();
            }
        }, 2000);
    }

    /**
     * isExample true draws the reference sentence with green underlines. false draws the user's
     * result, underlining decoded words and coloring each scored phoneme; it returns without
     * touching the text when no calculator exists.
     */
    private void updateAdvancedText(boolean isExample) {
        final int len = getContent().getSentence().length();
        SpannableString underlinedSpannable = new SpannableString(getContent().getSentence());

        if (isExample) {
            for (final Phoneme phoneme : getContent().getPhonemes()) {
                if (phoneme.getStartIndex() < 0 || phoneme.getStartIndex() >= len || phoneme.getEndIndex() < 0 || phoneme.getEndIndex() >= len) {
                    continue;
                }

                underlinedSpannable.setSpan(new UnderlineSpan(), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                underlinedSpannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darker_green)), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } else {
            if (scoreCalculator == null) {
                return;
            }

            if (speechResult != null) {
                List<WordFeedbackResult> wordFeedbackList = speechResult.getWordFeedbackResults();
                for (WordFeedbackResult fb : wordFeedbackList) {
                    if (fb.isDecoded()) {
                        int endPos = 0;
                        // Word end indices are inclusive and clamped to the sentence. In a
                        // 10-character sentence an end of 12 becomes 10, so the underline stops
                        // after index 9.
                        if (fb.getEndIndex() >= len) {
                            endPos = len;
                        } else {
                            endPos = fb.getEndIndex() + 1;
                        }

                        underlinedSpannable.setSpan(new UnderlineSpan(), fb.getStartIndex(), endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            // Phoneme colors use the same NORMAL, WARNING and other mapping as regular mode and
            // are laid over the word underlines.
            for (final Phoneme phoneme : scoreCalculator.getFullPhonemesWithResult()) {
                if (phoneme.getStartIndex() < 0 || phoneme.getStartIndex() >= len || phoneme.getEndIndex() < 0 || phoneme.getEndIndex() >= len) {
                    continue;
                }

                if (phoneme.getScoreType() == PhonemeScoreType.NO_SCORE) {
                    continue;
                }

                int color;
                if (phoneme.getScoreType() == PhonemeScoreType.NORMAL) {
                    color = getResources().getColor(R.color.darker_green);
                } else if (phoneme.getScoreType() == PhonemeScoreType.WARNING) {
                    color = getResources().getColor(R.color.color_speak_almost);
                } else {
                    color = getResources().getColor(R.color.red);
                }

                underlinedSpannable.setSpan(new ForegroundColorSpan(color), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        contentViewAdvanced.setText(underlinedSpannable);
    }

    /**
     * Opens or closes the panel as a user action; isUiReset true skips the animation.
     */
    private void setContentPanelVisible(boolean videoExpanded, boolean isUiReset) {
        animateContentPanel(videoExpanded, isUiReset, false);
    }

    /**
     * Show ear button hand guide.
     */
    private void showEarHandGuide() {
        // Each guide checks its stored flag first, so it animates only until the matching control
        // has been used once.
        if (handPointerTracker.isPointerGameScreenEarShown()) {
            return;
        }

        float translationStart = getResources().getDimension(R.dimen.translation_distance_of_hand_guide_ear_button);
        float translationEnd = 0;

        GuidelineController.doTranslationAnimation(circleBgEar, handGuideEar, TranslationType.TRANSLATION_Y, translationStart, translationEnd);
    }

    /**
     * Show play hint button hand guide.
     */
    private void showHintHandGuide() {
        if (handPointerTracker.isPointerGameScreenHintShown()) {
            return;
        }

        // Clipping is turned off on the hint's parents so the hand can move outside them; playHint
        // turns it back on.
        LinearLayout hints = (LinearLayout) findViewById(R.id.hints_layout);
        hints.setClipChildren(false);

        RelativeLayout gestureLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
        gestureLayout.setClipChildren(false);

        float translationStart = getResources().getDimension(R.dimen.translation_distance_of_hand_guide_play_hint_button);
        float translationEnd = getResources().getDimension(R.dimen.size_circle_bg_play_sound);

        GuidelineController.doTranslationAnimation(circleBgPlayHint, handGuidePlayHint, TranslationType.TRANSLATION_Y, translationStart, translationEnd);
    }

    /**
     * Show skip button hand guide.
     */
    private void showSkipHandGuide() {
        if (handPointerTracker.isPointerGameScreenSkipShown()) {
            return;
        }

        FrameLayout layoutHand = (FrameLayout) findViewById(R.id.layout_hand);
        layoutHand.setClipChildren(false);

        LinearLayout layoutSkipBtn = (LinearLayout) findViewById(R.id.layout_skip_button);
        layoutSkipBtn.setClipChildren(false);

        RelativeLayout botNav = (RelativeLayout) findViewById(R.id.bottom_nav_layout);
        botNav.setClipChildren(false);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        mainLayout.setClipChildren(false);

        // Negative distances move the skip guide upward along the Y axis.
        float translationStart = -getResources().getDimension(R.dimen.translation_distance_of_hand_guide_skip_button);
        float translationEnd = -getResources().getDimension(R.dimen.circle_background_size_of_skip_button);
        GuidelineController.doTranslationAnimation(skipButtonBlueBackground, skipButtonHand, TranslationType.TRANSLATION_Y, translationStart, translationEnd);
    }

    /**
     * Show reference audio speaker hand guide.
     */
    private void animateSpeakerHandGuide() {
        // Skipped once the speaker pointer is marked seen or when the reference file is not
        // available locally.
        if (handPointerTracker.isPointerGameScreenSpeakOriginShown() || !isReferenceFileAvailable()) {
            return;
        }

        float translationStart = getResources().getDimension(R.dimen.size_circle_bg_play_sound);
        float translationEnd = 0;

        GuidelineController.doTranslationAnimation(circleBgSpeaker, handGuideSpeaker, TranslationType.TRANSLATION_X, translationStart, translationEnd);
    }

    /**
     * Hide all hand guides.
     */
    private void hideHandGuides() {
        // Record and speaker guides become INVISIBLE, while ear, skip and hint guides become GONE,
        // so only the last three give up their layout space.
        circleBgRecord.setVisibility(View.INVISIBLE);
        handGuideRecord.setVisibility(View.INVISIBLE);

        circleBgSpeaker.setVisibility(View.INVISIBLE);
        handGuideSpeaker.setVisibility(View.INVISIBLE);

        circleBgEar.setVisibility(View.GONE);
        handGuideEar.setVisibility(View.GONE);

        skipButtonHand.setVisibility(View.GONE);
        skipButtonBlueBackground.setVisibility(View.GONE);

        circleBgPlayHint.setVisibility(View.GONE);
        handGuidePlayHint.setVisibility(View.GONE);
    }

    /**
     * Set up the bookmark button.
     */
    private void setUpBookmarkButton() {
        // Bookmark
        favButton.setOnClickListener(new WordStressClickListener(this));
    }

    private void initAddedToStudySetViews() {
        addedToStudySetLayout = findViewById(R.id.ll_added_to_study_set);
        addedToStudySetText = findViewById(R.id.tv_added_study_set);
    }

    /**
     * True only when a result exists and the calculator flags an error notice.
     */
    private boolean hasErrorNotice() {
        return scoreCalculator != null && scoreCalculator.isShowErrorNotice();
    }

    /**
     * Outside word bank mode, reaching the last question fills the progress bar and finishes the
     * game. Otherwise it loads the next question and sets progress from the new index; after
     * loading index 2, the bar shows three steps.
     */
    private void advanceToNextQuestion() {
        skipButtonLayout.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.GONE);
        circleProgressLayout.setVisibility(View.GONE);
        updateSpeakerButtonVisibility();

        if (!isFromWordBank() && isLastQuestionShowing()) {
            gameProgressBar.setProgress(currentQuestionIndex + 1);
            onGameFinished();

        } else {
            if (flagCleanupLabel) {
                tapToReadHint.setVisibility(View.VISIBLE);
            }

            loadNextQuestion();
            if (!isFromWordBank()) {
                gameProgressBar.setProgress(currentQuestionIndex + 1);
            }

            onNextQuestionShown();
        }
    }

    /**
     * Record button pressed.
     */
    private void onRecordPressed() {
        // Toggles recording. When idle, it resets the attempt state and starts a new stream. When
        // recording, it stops only if the recorder is not checking and has not just started, then
        // disables the button until updateButtonVisibility enables it again.
        RelativeLayout recordLayout = (RelativeLayout) findViewById(R.id.layout_record_button);
        recordLayout.setClipChildren(false);

        RelativeLayout menuLayout = (RelativeLayout) findViewById(R.id.bottom_nav_layout);
        menuLayout.setClipChildren(false);

        hideHandGuides();
        pauseVideos();

        // The tag set by showRecordPointer tells which mic pointer this press acknowledges.
        String nameTag = (String) recordButton.getTag(R.id.record_button);
        if (nameTag != null) {
            if (nameTag.equals("mic_pointer_1")) {
                handPointerTracker.setPointerGameScreenMic1Shown(true);
            } else if (nameTag.equals("mic_pointer_2")) {
                handPointerTracker.setPointerGameScreenMic2Shown(true);
            }

            preference.updateHandPointerTracker(handPointerTracker);
        }

        // Get content and start recording
        String key = getContent().getSentence();

        if (!recorderHelper.isRecording()) {
            resetForNewAttempt();
            gameScreenHelper.getStreamIdAndStartRecording(key);

        } else if (!recorderHelper.isRecorderChecking() && !recorderHelper.isRecordingJustStarted()) {
            gameScreenHelper.onUserStoppedRecording(key);
            recordButton.setEnabled(false);
        }

        // Starting or stopping a recording closes an open details panel.
        if (videoExpanded) {
            videoExpanded = false;
            setContentPanelVisible(videoExpanded, false);
        }
    }

    /**
     * Quit pressed.
     */
    private void onQuitPressed() {
        // Stop recording.
        gameScreenHelper.stopRecording(true);

        // Stop the audio if it is playing
        player.onStop();

        // Pause YouTube video.
        pauseVideos();

        // Word bank: skip the entry instead of showing the quit dialog.
        if (isFromWordBank()) {
            onSkipWordBankEntry();

        } else {
            showQuitLevelDialog(new AlertUtils.YesNoCallBack() {
                @Override
                public void onYesButtonPress() {
                    quitLevel();
                }

                @Override
                public void onNoButtonPress() {
                    updateButtonVisibility();
                }
            });
        }
    }

    /**
     * Reset the screen state before a new recording attempt.
     */
    private void resetForNewAttempt() {
        // Runs before a new stream. updateFeedbackHint is called first, while scoreCalculator
        // still holds the previous result. Then the content panel is reset and the result fields
        // cleared.
        updateFeedbackHint();

        // Hide feedback related to previous attempt.
        circleProgressLayout.setVisibility(View.GONE);
        tapToReadHint.setVisibility(View.GONE);

        // The ear button stays disabled until updateButtonVisibility runs again.
        playButton.setEnabled(false);

        // Reset the content panel.
        updateContentPanel(true, true);

        scoreCalculator = null;
        speechResult = null;

        // Clear feedback.
        clearFeedbackCheck();
    }

    /**
     * Pause YouTube video.
     */
    private void pauseVideos() {
        // Pause YouTube video.
        if (viewPagerAdapter != null && viewPagerAdapter.getYoutubeVideoFragment() != null) {
            // Both language variants of the video are paused, each only if the adapter created it.
            viewPagerAdapter.getYoutubeVideoFragment().pauseVideo();
        }

        if (viewPagerAdapter != null && viewPagerAdapter.getYoutubeVideoI18nFragment() != null) {
            viewPagerAdapter.getYoutubeVideoI18nFragment().pauseVideo();
        }
    }

    /**
     * Play audio hint file.
     */
    private void playHint() {
        // Ignored while any audio plays or when the feedback has no audio path. A local file plays
        // at once; otherwise it downloads first, and a failed download clears hintRequested and
        // restores the buttons.
        if (player.isPlaying()) {
            return;
        }

        if (feedbackInfo == null || StringUtils.isNullOrEmpty(feedbackInfo.getFeedbackAudioFilePath())) {
            return;
        }

        handPointerTracker.setPointerGameScreenHintShown(true);
        preference.updateHandPointerTracker(handPointerTracker);

        final LinearLayout hints = (LinearLayout) findViewById(R.id.hints_layout);
        hints.setClipChildren(true);

        final RelativeLayout gestureLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
        gestureLayout.setClipChildren(true);

        hideHandGuides();
        hintRequested = true;

        final File userHintSound = new File(feedbackInfo.getFeedbackAudioFilePath());

        // Local file exist.
        if (userHintSound.exists()) {
            playHintAudio(userHintSound);

        } else {
            // Download the audio file.
            downloadFileWithProgress(feedbackInfo.getFeedbackAudioFileDownloadLink(), feedbackInfo.getFeedbackAudioPath(false),
                    feedbackInfo.isAutoHint() ? FileDLHelper.FileType.AUDIO_AUTO_HINT : FileDLHelper.FileType.AUDIO_HINT,
                    getGlobalHint(), new SuccessFailureCallback() {
                        @Override
                        public void onFailure() {
                            hintRequested = false;
                            updateButtonVisibility();
                        }

                        @Override
                        public void onSuccess() {
                            // On success the file is read from the global hint path, not from the
                            // path checked above.
                            playHintAudio(new File(getGlobalHintAudioPath()));
                        }
                    });
        }
    }

    /**
     * Show next question if it is possible.
     */
    private void loadNextQuestion() {
        // Outside word bank mode, it returns without changes when the next question cannot be
        // shown. Otherwise it clears playback, result, calculator and counters before
        // updateScreen, so the new question starts at attemptCount 1 with no ear or skip button.
        if (!isFromWordBank() && (!canMoveToNextQuestion() || isLastQuestionShowing())) {
            return;
        }

        // Stop playing.
        if (player != null) {
            player.onStop();
        }

        // Clear user speech result.
        speechResult = null;

        // Clear youtube video fragments
        if (viewPagerAdapter != null) {
            viewPagerAdapter.clearYoutubeVideoFragment();
        }

        scoreCalculator = null;

        // Reset the counters for the next exercise.
        attemptCount = 1;
        incorrectCount = 0;
        timeoutCount = 0;

        // Starting from INCORRECT keeps updateFeedbackHint showing hints for the new question.
        lastScoreType = ScoreType.INCORRECT;

        // For word bank, following will be ignored.
        if (!isFromWordBank()) {
            // Word bank sessions keep the current index.
            currentQuestionIndex++;
        }

        // Update UI.
        onMoveToNextQuestion();

        // Clear practice directory.
        clearPracticeDirectory();

        updateScreen();

        if (videoExpanded) {
            videoExpanded = false;
            setContentPanelVisible(videoExpanded, false);
        }

        autoDownloadNextRefFile();
    }

    /**
     * Track hint shown.
     */
    private void trackHintShown() {
        // Track hint shown
        if (hintsView.getVisibility() == View.VISIBLE && summaryTracker != null && feedbackInfo != null && !StringUtils.isNullOrEmpty(feedbackInfo.getFeedback())) {
            // Tracked only while the hint view is visible and the feedback text is not empty.
            summaryTracker.onHintShown(feedbackInfo);
        }
    }

    /**
     * Update feedback hint.
     */
    private void updateFeedbackHint() {
        // Screen was stopped - no need to update anything.
        if (screenStopped) {
            return;
        }

        // Read once, so hint visibility and the dot progress decision use the same recording
        // state.
        final boolean isRecording = recorderHelper.isRecording();

        // Hints are also hidden in advanced mode, not only on an error notice or a correct score.
        if (hasErrorNotice() || lastScoreType == ScoreType.CORRECT || !regularFeedbackMode) {
            // Dismiss last feedback if there error is there or score is correct.
            hintsView.setVisibility(View.GONE);
            playHintsView.setVisibility(View.GONE);

        } else {
            // A new feedbackInfo is fetched on every call from incorrectCount and the current
            // calculator, so the chosen hint depends on how many attempts were not correct.
            feedbackInfo = getFeedbackInfo(incorrectCount, scoreCalculator, playHintsView, hintsView);

            // Update feedback view
            String feedback = feedbackInfo.getFeedback();
            String audioPath = feedbackInfo.getFeedbackAudioFilePath();
            hintsView.setVisibility(!isRecording ? View.VISIBLE : View.GONE);

            // On the first attempt (attemptCount 1) the hint is empty with cleanup labels, or the
            // big-font tutorial text without them. From the second attempt on, the fetched
            // feedback is shown.
            if (flagCleanupLabel) {
                hintsView.setText(attemptCount == 1 ? "" : feedback);
            } else {
                hintsView.setText(attemptCount == 1 ? getResources().getString(R.string.tut_big_font_hint) : feedback);
            }

            // The play icon needs non-empty hint text and an audio file that exists on disk.
            if (hintsView.getText().equals("") || StringUtils.isNullOrEmpty(audioPath) || !FileUtils.isFileExists(audioPath)) {
                playHintsView.setVisibility(View.GONE);

            } else {
                boolean isAudioHintFirebaseExist;

                // With cleanup labels the icon hides only while recording. Without them it also
                // hides behind either tutorial text.
                if (flagCleanupLabel) {
                    isAudioHintFirebaseExist = isRecording;
                }
                else {
                    isAudioHintFirebaseExist = hintsView.getText().equals(getResources().getString(R.string.tut_big_font_hint)) ||
                            hintsView.getText().equals(getResources().getString(R.string.tut_underlined_hint)) || isRecording;
                }

                playHintsView.setVisibility(isAudioHintFirebaseExist ? View.GONE : View.VISIBLE);
            }
        }

        // Hide dot progress when not recording.
        if (!isRecording) {
            uiHelper.hideDotProgress();
        }
    }

    /**
     * Update nativeness score.
     */
    private void updateNativenessScore() {
        // Update score accordingly
        switch (currentGame.getGameType()) {
            // Stress games have no nativeness circle.
            case SENTENCE_STRESS:
            case WORD_STRESS:
                break;

            case PRONUNCIATION:
                // Hide nativeness score
                if (hasErrorNotice() || regularFeedbackMode || speechResult == null) {
                    circleProgressLayout.setVisibility(View.GONE);
                    return;
                }

                // Nativeness score
                final int percentNativeness = (int) speechResult.getNativenessScorePercentageUser();

                // Hide nativeness score for incorrect results when limit red is on.
                if (flagLimitRed && StreamScoreType.isIncorrect(speechResult.getStreamScoreType())) {
                    circleProgressLayout.setVisibility(View.GONE);
                    return;

                } else {
                    circleProgressLayout.setVisibility(View.VISIBLE);
                }

                // The score is truncated to an int, so 87.9 shows as 87% and sets the circle to
                // 87.
                percentText.setText(TextUtils.concat(percentNativeness + "%"));
                circularProgressBar.setProgress(percentNativeness);

                // Percentage and label colors follow the user's stream score type.
                int textColorResourceUser = getStreamScoreTypeUserPercentageColor(speechResult.getStreamScoreTypeUser(), false);
                percentText.setTextColor(ContextCompat.getColor(this, textColorResourceUser));
                nativeText.setTextColor(ContextCompat.getColor(this, textColorResourceUser));
                break;

            default:
                break;
        }
    }

    /**
     * Update score highlight.
     */
    private void updateScoreHighlight() {
        // Do not update score if score is null
        if (scoreCalculator == null) {
            return;
        }

        // Update score accordingly
        switch (currentGame.getGameType()) {
            case SENTENCE_STRESS:
            case WORD_STRESS:
                if (scoreCalculator == null) {
                    return;
                }

                // Stress results pass an empty phoneme list, because updateContentHighlight reads
                // only markers for these types.
                updateContentHighlight(new ArrayList<Phoneme>(), scoreCalculator.getResultStressMarkers(), false);
                break;

            case PRONUNCIATION:
                if (regularFeedbackMode) {
                    // Do not update score if score is null
                    if (scoreCalculator != null) {
                        updateContentHighlight(scoreCalculator.getResultPhonemes(), new ArrayList<WordStressMarker>(), false);
                    }

                } else {
                    // Advanced mode writes only to contentViewAdvanced.
                    updateAdvancedText(false);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the screen for the current question: resets the text, disables the recorder,
     * refreshes buttons, builds a new pager adapter and dot row, and swaps in a new page listener.
     */
    private void updateScreen() {
        updateContentPanel(true, true);
        updateScoreView();
        recorderHelper.setRecorderDisabled();
        updateButtonVisibility();

        // Hide skip text.
        skipText.setVisibility(View.INVISIBLE);
        setVideoUrlInTracker();

        viewPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager(),
                getContent(), resourcePath, getImagePath(), getImageLink(),
                videoDisabled ? "" : getYoutubeVideoPathI18n(),
                videoDisabled ? "" : getYoutubeVideoPath(),
                getLessonId(), getModuleId(), true);
        viewPager.setAdapter(viewPagerAdapter);

        // Update page dots.
        updateDots(viewPagerAdapter, 0);

        if (pageChangeListener != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }

        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                viewPagerAdapter.initYouTubePlayer(position);
                updateDots(viewPagerAdapter, position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Sends an empty property map, and only when an analytics tracker is registered.
     */
    private void trackUserProperties() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);

        if (analyticsTracker != null) {
            analyticsTracker.updateUserProperties(new HashMap<>());
        }
    }

    /**
     * Bookmark button pressed: show the custom list dialog.
     */
    public void onFavButtonClick(View view) {
        // Acts only with a network connection and while neither recording nor playing. The
        // bookmark action is tracked even when the dialog cannot open because the content is
        // missing.
        if (NetworkUtils.isNetworkAvailable(true) && !isRecording() && !player.isPlaying()) {
            if (currentQuestionIndex != -1 && getContent() != null
                    && !StringUtils.isNullOrEmpty(getContent().getSentence()) && gameScreenHelper != null) {
                gameScreenHelper.showCustomListDialog(gameScreenHelper, String.valueOf(getCurriculumIndex()),
                        getContent().getSentence(), new StudySetCallback(this));
            } else {
                AlertUtils.showToast(getString(R.string.something_went_wrong));
            }
            trackExerciseScreenAction("Bookmark");
        }
    }

    /**
     * Marks the speaker pointer as seen and clears hintRequested, so stopping this playback resets
     * the content panel. The reference file is played only if it exists.
     */
    @Override
    protected void autoPlayReferenceAudio() {
        handPointerTracker.setPointerGameScreenSpeakOriginShown(true);
        preference.updateHandPointerTracker(handPointerTracker);
        hideHandGuides();
        hintRequested = false;
        summaryTracker.onNativeSpeakerPlayButtonPress();

        // Play reference audio file.
        File file = new File(getAudioPath());
        if (file.exists()) {
            playAudioFile(file);
        }
    }

    /**
     * Hide text view "Added to your study set"
     */
    public void hideAddedToStudySet() {
        if (addedToStudySetLayout != null) {
            addedToStudySetLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Curriculum Game Screen";
    }

    @Override
    protected void onResumeGameBase() {
        this.onResume();
    }

    /**
     * After the create-list screen returns OK, the dialog closes, the new list is placed first,
     * and the banner shows if the list already holds this exercise's ID. The shared pop-up slot is
     * cleared for any result code of this request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CustomListDialog.REQUEST_CODE_CREATE_LIST:
                if (resultCode == Activity.RESULT_OK && gameScreenHelper != null) {
                    // Dismiss the dialog
                    gameScreenHelper.dismissCustomListDialog();

                    CustomList newCustomList = GlobalContext.get(GlobalContext.CUSTOM_LIST_POP_UP);

                    if (newCustomList != null && gameScreenHelper.getCustomLists() != null) {
                        // Add new list to the custom lists
                        gameScreenHelper.getCustomLists().add(0, newCustomList);

                        // A named list shows its name in quotes; an unnamed one shows the generic
                        // study-set message.
                        if (newCustomList.getPhraseIds().contains(String.valueOf(getCurriculumIndex()))) {
                            trackExerciseCustomListFinishAction();

                            // Show "Added to your study set"
                            String addedToMessage = StringUtils.isNullOrEmpty(newCustomList.getName()) ?
                                    getString(R.string.added_to_your_study_set) : getString(R.string.added_to, "\"" + newCustomList.getName() + "\"");

                            showAddedToStudySet(addedToMessage);
                        }
                    }
                }

                GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null);
                break;

            default:
                break;
        }
    }

    /**
     * Back behaves like the menu button: it stops recording and audio, then skips or asks to quit.
     */
    @Override
    public void onBackPressed() {
        this.onQuitPressed();
    }

    /**
     * Returns before setting the layout when there is no game. Stress games always use regular
     * feedback; other games take the saved preference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.currentGame() == null) {
            return;
        }

        setContentView(R.layout.activity_game_curriculum_screen);
        initAddedToStudySetViews();

        // Preferences
        preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            preference.updateLastPlayedGameType(isStressGame() ? GameType.WORD_STRESS.getGameType() : GameType.PRONUNCIATION.getGameType());
        }

        regularFeedbackMode = isStressGame() || preference.isRegularFeedbackMode();
        // Hand pointer management
        handPointerTracker = GlobalContext.get(GlobalContext.PREFS).getHandPointerTracker();

        // Initialize views
        initViews(findViewById(android.R.id.content));

        // Bookmark button
        setUpBookmarkButton();
    }

    /**
     * Clears both shared custom list slots.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Reset custom lists
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null);
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_PHRASE, null);
    }

    /**
     * Clears screenStopped before refreshing buttons, since updateButtonVisibility does nothing
     * while it is set.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.currentGame() == null) {
            return;
        }

        screenStopped = false;

        updateButtonVisibility();

        if (gameScreenHelper != null) {
            gameScreenHelper.onActivityResume();
        }
    }

    /**
     * The flag lets the helper's stop run once per stop; a second onStop before onResume skips it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.currentGame() == null) {
            return;
        }

        if (!screenStopped) {
            screenStopped = true;

            gameScreenHelper.onActivityStop();
        }
    }

    @Override
    public void onStreamFailed(boolean isTimeOut) {

    }

    /**
     * Scores a finished stream. The attempt counter rises first, the calculator is stored before
     * updateFeedbackHint reads it, and lastScoreType is set before the incorrect count and the
     * score sound. A word stress error notice plays an INCORRECT sound and resets the text, then
     * returns without changing lastScoreType or saving.
     */
    @Override
    public void onStreamFinished(SpeechRecorderResult recorderResult) {
        // Save speech result
        speechResult = recorderResult;

        // Increase attempt
        attemptCount++;

        // Original text
        String originalText = getContent().getSentence();
        // The summary tracker is passed to the calculator only for pronunciation exercises.
        final GameScoreCalculator tempScore = new GameScoreCalculator(new GenericContent(
                getContent().getSentence(),
                getContent().getStressMarkers(),
                getContent().getPhonemes()),
                currentGame.getGameType(), speechResult, gameType.isPronunciationExercise() ? summaryTracker : null);

        scoreCalculator = tempScore;

        // Stays null for stress games. For pronunciation it records whether the background noise
        // notice was shown.
        Boolean snrNoticeShown = null;
        if (currentGame.getGameType() == GameType.PRONUNCIATION) {
            if (scoreCalculator.isShowErrorNotice()) {
                // Separate notice message for a result that was not decoded
                int msgToDisplay = recorderResult.isSentenceDecoded() ? R.string.elsa_didnt_hear : R.string.sentence_not_decoded_error;
                AlertUtils.showShortToast(getResources().getString(msgToDisplay));
                // An error notice counts as no noise notice.
                snrNoticeShown = false;
            } else {
                // display notice message for bad SNR
                if (SNRNoticeHandler.canShowSNRNotice(recorderResult.getSnr(), scoreCalculator.getScoreType())) {
                    AlertUtils.showShortToast(getResources().getString(R.string.background_too_noisy));
                    snrNoticeShown = true;
                } else {
                    snrNoticeShown = false;
                }
            }

        } else if (currentGame.getGameType() == GameType.WORD_STRESS && scoreCalculator.isShowErrorNotice()) {
            // Separate notice message for a result that was not decoded
            int msgToDisplay = recorderResult.isSentenceDecoded() ? R.string.elsa_didnt_hear : R.string.sentence_not_decoded_error;
            AlertUtils.showShortToast(getResources().getString(msgToDisplay));

            // Incorrect
            playScoreFeedback(ScoreType.INCORRECT);

            // Update highlight
            updateContentPanel(true, true);

            return;
        }

        // Get current score type
        lastScoreType = regularFeedbackMode ? tempScore.getScoreType() : tempScore.getStreamScoreTypeUser();

        // Count attempts that were not correct.
        incorrectCount += (lastScoreType == ScoreType.CORRECT ? 0 : 1);

        // Update assessment for the user of practicing this exercise.
        updateResultEntry(gameScreenHelper.getStreamId(originalText), currentQuestionIndex, originalText, tempScore);

        // Update feedback hint.
        updateFeedbackHint();

        // Update hint shown
        trackHintShown();

        // Update score highlight.
        updateScoreHighlight();

        // Update nativeness score in expert mode only
        updateNativenessScore();

        // Play score feedback.
        playScoreFeedback(lastScoreType);

        // Save the word to the word bank.
        StreamInitInfo streamInitInfo = gameScreenHelper.getStreamInitInfo(originalText);
        // Saves with the word stress percentage and the full phoneme list. The timeout path saves
        // the overall user percentage and the result phonemes instead.
        saveLearnedWordToWordBank(streamInitInfo != null ? streamInitInfo.getStreamId() : null, currentQuestionIndex, getContent().getSentence(), lastScoreType.getScoreType(),
                tempScore.getResultStressMarkers(), tempScore.getFullPhonemesWithResult(), tempScore.getWordStressScorePercentage());

        summaryTracker.onStreamFinished(streamInitInfo, originalText, scoreCalculator, speechResult, gameScreenHelper.getAverageUploadSpeed(), snrNoticeShown);
    }

    /**
     * time out callback
     *
     * @return - true if the attempt was scored, false otherwise.
     */
    @Override
    public boolean onTimeOut(boolean isFirstCreation) {
        // The first timeout scores the attempt with a calculator built without a speech result,
        // counts it as incorrect, runs the same feedback chain as a stream result and returns
        // true. Later timeouts only adjust counters: the first of them adds no attempt, and each
        // one after adds one.
        if (isFirstCreation) {
            final GameScoreCalculator tempScore = new GameScoreCalculator(new GenericContent(getContent().getSentence(),
                    getContent().getStressMarkers(),
                    getContent().getPhonemes()),
                    currentGame.getGameType());

            scoreCalculator = tempScore;

            // Increase attempt
            attemptCount++;

            // Count incorrect attempt.
            incorrectCount++;

            // Update assessment for the user of practicing this exercise.
            updateResultEntry(gameScreenHelper.getStreamId(getContent().getSentence()), currentQuestionIndex, getContent().getSentence(), tempScore);

            // Update last score type
            lastScoreType = scoreCalculator.getScoreType();

            // Update feedback hint.
            updateFeedbackHint();

            // Update hint shown
            trackHintShown();

            // Update score highlight
            updateScoreHighlight();

            // Play score feedback.
            playScoreFeedback(scoreCalculator.getScoreType());

            // Save the word to the word bank.
            StreamInitInfo streamInitInfo = gameScreenHelper.getStreamInitInfo(getContent().getSentence());
            saveLearnedWordToWordBank(streamInitInfo != null ? streamInitInfo.getStreamId() : null, currentQuestionIndex, getContent().getSentence(), lastScoreType.getScoreType(),
                    tempScore.getResultStressMarkers(), tempScore.getResultPhonemes(), tempScore.getOverallScorePercentageUser());

            summaryTracker.onTimeOut(gameScreenHelper.getStreamInitInfo(getContent().getSentence()), getContent().getSentence(), scoreCalculator, gameScreenHelper.getAverageUploadSpeed());

            return true;

        } else {
            // Increase the time out count.
            timeoutCount++;

            // Increase attempt count only when the count > 1.
            attemptCount += timeoutCount < 2 ? 0 : 1;

            // Update button visibility.
            updateButtonVisibility();
            return false;
        }
    }

    /**
     * Tracks the sentence being quit before closing the screen.
     */
    @Override
    public void quitLevel() {
        // Track this event
        summaryTracker.onQuitLevel(getContent().getSentence());
        this.closeScreen();
    }

    /**
     * Index -1 makes the next advance show question 0, because loadNextQuestion increments the
     * index before updating the screen.
     */
    @Override
    public void restartLevel() {
        onRestartButtonPress();
        currentQuestionIndex = -1;
        advanceToNextQuestion();
    }

    @Override
    public void resumeLevel() {
        updateButtonVisibility();
    }

    /**
     * Opens the panel automatically only when a video path exists and the panel is closed.
     * isAutoScroll true keeps this out of the more-button count.
     */
    public void showVideoPage() {
        if ((!StringUtils.isNullOrEmpty(getYoutubeVideoPath()) ||
                !StringUtils.isNullOrEmpty(getYoutubeVideoPathI18n())) &&
                !videoExpanded) {
            videoExpanded = true;
            animateContentPanel(videoExpanded, false, true);
        }
    }

    /**
     * Central refresh for hints and controls. The record button is disabled during playback and
     * hidden while the recorder checks. Ear and skip controls also require attemptCount above 1.
     */
    @Override
    public void updateButtonVisibility() {
        if (screenStopped) {
            return;
        }

        // Update hint
        updateFeedbackHint();

        // Buttons
        final boolean isRecording = isRecording();

        // Some UI updates.
        final boolean isPlaying = player.isPlaying();
        recordButton.setImageRes(isRecording ? R.drawable.game_mic_recording_selector : R.drawable.game_mic_selector);
        recordButton.setEnabled(!isPlaying);

        recordButton.setVisibility(recorderHelper.isRecorderChecking() ? View.GONE : View.VISIBLE);

        updateSpeakerButtonVisibility();
        // After the first result attemptCount is 2, so the ear button appears as soon as recording
        // stops.
        playButton.setVisibility(!isRecording && attemptCount > 1 ? View.VISIBLE : View.INVISIBLE);
        playButton.setImageResource(R.drawable.game_ear_selector);
        playButton.setEnabled(!isRecording && !isPlaying);
        skipButtonLayout.setVisibility(!isRecording && !isPlaying && attemptCount > 1 ? View.VISIBLE : View.INVISIBLE);
        skipButtonLayout.setEnabled(!isRecording && !isPlaying && attemptCount > 1);
        skipButton.setEnabled(!isRecording && !isPlaying && attemptCount > 1);
        skipText.setEnabled(!isRecording && !isPlaying && attemptCount > 1);
        stopPlayHint.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void updateSpeakerButtonVisibility() {
        // A missing reference file shows a gray speaker when lazy loading is on, since a tap then
        // downloads the file; otherwise the speaker is hidden.
        playContentView.setEnabled(!isRecording() && !player.isPlaying());

        playContentView.setImageResource(R.drawable.selector_icon_speak_blue);
        favButton.setEnabled(!isRecording() && !player.isPlaying());

        if (isReferenceFileAvailable()) {
            playContentView.setVisibility(View.VISIBLE);
        } else if (flagLazyLoadingSpeakerVisibility) {
            playContentView.setImageResource(R.drawable.speak_icon_gray_tapped);
            playContentView.setVisibility(View.VISIBLE);
        } else {
            playContentView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        return getContent().getTranscriptionArpabet();
    }

    @Override
    public int currentExerciseIndex() {
        return currentQuestionIndex;
    }

    @Override
    public Game currentGame() {
        return currentGame;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isScreenStopped() {
        return screenStopped;
    }

    @Override
    public String getRefAudioUrl() {
        return null;
    }

    @Override
    public List<Phoneme> getDefaultPhonemes() {
        // Checks gameType rather than currentGame's type; any non-pronunciation type gets a new
        // empty list.
        return gameType == GameType.PRONUNCIATION ? getContent().getPhonemes() : new ArrayList<Phoneme>();
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        // Only word stress with content returns markers; sentence stress and pronunciation get an
        // empty list.
        return gameType == GameType.WORD_STRESS && getContent() != null ? getContent().getStressMarkers() : new ArrayList<WordStressMarker>();
    }

    @Override
    public int getExerciseId() {
        return getCurriculumIndex();
    }
}
