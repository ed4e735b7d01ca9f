/*
 * Runs the screen for practising one word or phrase again. It finds the exercise's speaking
 * content in the current game by the id passed in the intent. It shows the sentence with its
 * phonemes underlined and coloured by earlier scores, and offers recording, playback, hint audio
 * and reference audio. Recording goes through GameScreenHelper, and the speech result comes back
 * in onStreamFinished, where the phonemes are rescored, recoloured and summed, and the first
 * phoneme error found is shown as a playable "correct / you said" pair. A details pager built from
 * the content's videos, transcript, descriptions, illustration and example can slide up over the
 * word. Playback and recording share one enable/disable of the controls, and every exit through
 * onBackPressed returns the new score, the previous score and the raw result JSON.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.MapUtility;
import us.brinonex.elsa.api.content.server.model.Challenge.Description;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.curriculum.fragment.DefinitionFragment;
import us.brinonex.elsa.screens.game.curriculum.fragment.ExampleFragment;
import us.brinonex.elsa.screens.game.curriculum.fragment.IPAFragment;
import us.brinonex.elsa.screens.game.curriculum.fragment.IllustrationFragment;
import us.brinonex.elsa.screens.game.curriculum.fragment.YoutubeVideoFragment;
import us.brinonex.elsa.screens.game.curriculum.helper.SwipeDetector;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.UIHelper;
import us.brinonex.elsa.screens.game.helper.server.handler.StreamInitInfo;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.sound.CachedSounds;
import us.brinonex.elsa.sound.MusicHolder;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DotProgressBar;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class IELTSPracticeIndividualWord extends GameBaseActivity implements GameInterface, View.OnClickListener,
        ViewPager.OnPageChangeListener {

    /**
     * Key under which setResultExtras puts the JSON of the last speech result into the result
     * intent.
     */
    private static final String EXTRA_KEY_RESULT = "ielts.individual.practice.result";

    /**
     * Starts as the "highlight.word.score" extra. After each scored attempt, updateTotalScore
     * replaces it with the sum of the phoneme scores.
     */
    private int totalScore;
    private TextView totalScoreView;

    private TextView hintsView;
    private View hintsLayout;

    private ImageView excellentFeedbackIcon;

    /**
     * Set once in initFromIntent by findSpeakingContent. Sentence and phonemes are read from it
     * without a null check in most methods, so the exercise id passed in is expected to match an
     * exercise of the current game.
     */
    private SpeakingContent speakingContent;

    private TextView contentView;
    private View exerciseLayout;

    private ImageView redPlayIcon;
    private ImageView greenPlayIcon;
    private TextView correctSoundText;
    private TextView youSaidText;
    private View resultLayout;

    // Record button
    private RecordButton recordButton;

    // Play button
    private ImageView playButton;

    // Skip button
    private ImageView skipButton;
    private LinearLayout skipButtonLayout;

    // Exercise id
    private int exerciseId = 0;
    /**
     * Both ids hold -1 when the intent extra is absent, and their getters report that case as 0.
     */
    private int exerciseIndex = 0;
    /**
     * Module base directory, plus the "resource.path" extra, plus a trailing separator. Audio,
     * hint and image paths from the content are appended to it.
     */
    private String resourcePath;

    // Handle UI after record audio
    private GameScreenHelper screenHelper;
    private UIHelper uiHelper;

    // You said sound
    private Integer youSaidAudioResId;

    // Correct sound
    private Integer correctSoundResId;

    private LinearLayout contentLayout;
    private ViewPager viewPager;
    private TextView attrText;
    private LinearLayout dotLayout;
    private ImageView handleIcon;
    private TextView moreDetailsText;

    // List of pages
    private final List<String> pageTypes = new ArrayList<>();

    /**
     * Set in onStop and cleared in onResume. While it is true, updateButtonVisibility skips UI
     * work, and the check in onStop makes stopRecording run once per stop.
     */
    private boolean screenStopped = false;
    /**
     * Last server result from onStreamFinished, still null before the first scored attempt. In
     * that case Gson serialises it as the text "null" in setResultExtras.
     */
    private SpeechRecorderResult recordResult;
    private Gson gson;

    @Override
    public void onStreamFinished(SpeechRecorderResult speechRecorderResult) {
        // Kept so that leaving the screen can return the raw result to the caller.
        recordResult = speechRecorderResult;
        // The reference sentence, stress markers and phonemes are wrapped so the calculator can
        // score the response against this one word only.
        GenericContent genericContent = new GenericContent(speakingContent.getSentence(), speakingContent.getStressMarkers(), speakingContent.getPhonemes());
        GameScoreCalculator scoreCalculator = new GameScoreCalculator(genericContent, currentGame.getGameType(), speechRecorderResult, summaryTracker);
        // Get score type
        ScoreType scoreType = scoreCalculator.getScoreType();
        // Looks up the stream id the helper tracked for this sentence, so the result entry is
        // stored under the same stream.
        String streamId = screenHelper.getStreamId(speakingContent.getSentence());
        updateResultEntry(streamId, 0, speakingContent.getSentence(), scoreCalculator);

        // Play status sound
        playScoreSound(scoreType);

        // Show score on words and phonemes
        colorPhonemes(scoreCalculator.getResultPhonemes());

        // Get total score
        updateTotalScore(scoreCalculator.getResultPhonemes());
        // Show score feedback
        showScoreFeedback(scoreType);

        // Keeps only the server phonemes whose spans match a reference phoneme, so only errors on
        // the target word's phonemes reach the "you said" feedback.
        List<Phoneme> mListRange = filterPhonemesByRange(speakingContent.getPhonemes(), speechRecorderResult.getPhonemes());
        showPhonemeErrorResult(mListRange);

        // Update summary
        String textSequence = speakingContent.getSentence();
        // The summary gets the same calculator and result used for the display, plus the upload
        // speed measured by the screen helper.
        StreamInitInfo streamInitInfo = screenHelper.getStreamInitInfo(textSequence);
        summaryTracker.onStreamFinished(streamInitInfo, textSequence, scoreCalculator, speechRecorderResult, screenHelper.getAverageUploadSpeed());
    }

    /**
     * Nested scan over both lists. A server phoneme is kept when both its start and end index
     * equal those of a reference phoneme, and the server's own object, with its error fields, is
     * kept. The output follows the server order. Example: reference spans [0,0] and [1,2], server
     * spans [0,0], [1,1] and [1,2]; the result is [0,0] and [1,2].
     */
    private List<Phoneme> filterPhonemesByRange(List<Phoneme> phonemes, List<Phoneme> matchedPhonemes) {
        List<Phoneme> mListRange = new ArrayList<>();
        for (int i = 0; i < matchedPhonemes.size(); i++) {
            for (int j = 0; j < phonemes.size(); j++) {
                if (matchedPhonemes.get(i).getEndIndex() == phonemes.get(j).getEndIndex()
                        && matchedPhonemes.get(i).getStartIndex() == phonemes.get(j).getStartIndex()) {
                    mListRange.add(matchedPhonemes.get(i));
                }
            }
        }
        return mListRange;
    }

    @Override
    public void onStreamFailed(boolean b) {

    }

    @Override
    public boolean onTimeOut(boolean b) {
        // On timeout the progress dots are hidden and the controls re-enabled, so the learner can
        // record again.
        uiHelper.hideDotProgress();
        enableControls();
        return false;
    }

    @Override
    public void onStartShowingDotProgress() {

    }

    @Override
    public void restartLevel() {

    }

    @Override
    public void resumeLevel() {

    }

    @Override
    public void quitLevel() {

    }

    @Override
    protected void onResumeGameBase() {

    }

    @Override
    public int currentExerciseIndex() {
        // -1 means the "question.index.key" extra was missing; it is reported as 0.
        return exerciseIndex == -1 ? 0 : exerciseIndex;
    }

    @Override
    public List<Phoneme> getDefaultPhonemes() {
        return null;
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        return null;
    }

    @Override
    public int getExerciseId() {
        return exerciseId == -1 ? 0 : exerciseId;
    }

    @Override
    public void updateButtonVisibility() {
        // Skipped while stopped, so no views are touched after onStop.
        if (screenStopped) {
            return;
        }
        boolean isRecording = isRecording();
        if (!isRecording) {
            uiHelper.hideDotProgress();
        }
        // The mic shows its recording selector only while a recording runs, and the idle selector
        // otherwise.
        recordButton.setImageRes(isRecording ? R.drawable.game_mic_recording_selector : R.drawable.game_mic_selector);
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
    public Game currentGame() {
        return currentGame;
    }

    @Override
    public String getAudioPath() {
        // Example: a resourcePath ending in "mod/" and a content audio path "word.mp3" give
        // ".../mod/word.mp3". playNativeSpeakerAudio checks whether this file exists.
        return resourcePath + speakingContent.getAudioPath();
    }

    @Override
    protected String getGlobalHintAudioPath() {
        return resourcePath + speakingContent.getAudioGlobalHintPath();
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        // Null-safe, unlike the other content getters, so callers may ask for the transcript
        // before or without content.
        return speakingContent == null ? null : speakingContent.getTranscriptionArpabet();
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa IELTS Practice Individual Word Screen";
    }

    @Override
    public String getRefAudioUrl() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindViews has to run before initFromIntent, because initFromIntent writes into the views
        // that bindViews looks up.
        setContentView(R.layout.activity_game_ielts_practice_individual_word_screen);
        bindViews();
        initFromIntent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        screenStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any audio still playing is stopped when the screen leaves the foreground.
        if (player.isPlaying()) {
            player.onStop();
        }
        // Stop recording
        if (!screenStopped) {
            screenStopped = true;
            screenHelper.stopRecording(false);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the dot indicator and the page title in step with the page the user swiped to.
        updatePageDots(pageTypes.size(), position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        // Close and skip both go through onBackPressed, so the result extras are set on either
        // path. "More details" and the handle share one case, and the view id picks show or hide.
        switch (view.getId()) {
            case R.id.bt_close:
            case R.id.skip_button_layout:
                // Back to previous screen
                onBackPressed();
                break;
            case R.id.txtMoreDetails:
            case R.id.handle:
                if (view.getId() == R.id.txtMoreDetails) {
                    showDetailsPager();
                } else {
                    hideDetailsPager();
                }
                break;
            case R.id.record_button:
                toggleRecording();
                break;
            case R.id.hints_layout:
                playHintAudio();
                break;
            case R.id.play_button:
                playUserAudio();
                break;
            case R.id.exercise_layout:
                playNativeSpeakerAudio();
                break;
            case R.id.layout_you_said:
                playYouSaidAudio();
                break;
            case R.id.layout_correct_sound:
                playCorrectSound();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Counts as a skip on every exit path, including close and the system back key.
        summaryTracker.onSkipButtonPress();
        // Has to come before super.onBackPressed, because the default back handling finishes the
        // activity, and the result must be set before finishing to reach the caller.
        setResultExtras();
        super.onBackPressed();
    }

    /**
     * Read the intent extras and set up the screen
     */
    private void initFromIntent() {
        gson = new Gson();
        // With no extra, the id is -1, and findSpeakingContent then finds content only if some
        // exercise has that id.
        exerciseId = getIntent().getIntExtra("reference.exercise.id", -1);
        exerciseIndex = getIntent().getIntExtra("question.index.key", -1);
        speakingContent = findSpeakingContent(exerciseId);

        // Helper to handle UI
        uiHelper = new UIHelper(this, findViewById(android.R.id.content));
        // The screen helper gets the shared tracker, player, recorder helper and this UI helper,
        // so recording and its UI go through one object.
        screenHelper = new GameScreenHelper(this, summaryTracker, player, recorderHelper, uiHelper);

        // The same extra feeds the perfect-score test below and the starting total shown.
        int highlightWordScore = getIntent().getIntExtra("highlight.word.score", 0);
        totalScore = getIntent().getIntExtra("highlight.word.score", 0);
        totalScoreView.setText(String.valueOf(totalScore));
        resourcePath = MODULE_BASE_DIRECTORY + getIntent().getStringExtra("resource.path") + File.separator;
        // Excellent score logic
        excellentFeedbackIcon.setVisibility(highlightWordScore == getPerfectScore() ? View.VISIBLE : View.GONE);

        // Tip hint logic
        hintsLayout.setVisibility(highlightWordScore != getPerfectScore() ? View.VISIBLE : View.GONE);
        // A null or empty hint becomes an empty string.
        hintsView.setText(StringUtils.isNullOrEmpty(speakingContent.getGlobalHint()) ? "" : speakingContent.getGlobalHint());

        // Color phonemes when load screen
        int[] scoreOfPhonemesArray = getIntent().getIntArrayExtra("score.of.phonemes.inside.link.array");
        // colorPhonemeScores reads the array by phoneme position, so it is only used when the
        // lengths match. Otherwise the content view keeps its earlier text.
        if (scoreOfPhonemesArray != null && scoreOfPhonemesArray.length == speakingContent.getPhonemes().size()) {
            colorPhonemeScores(scoreOfPhonemesArray);
        }

        // Show phoneme feedback
        String feedbackJson = getIntent().getStringExtra("ielts.phoneme.feedback");
        // Gson returns null for a null JSON string, and showPhonemeErrorResult then hides the
        // result layout.
        List<Phoneme> phonemeFeedbackList = gson.fromJson(feedbackJson, new TypeToken<List<Phoneme>>() {}.getType());
        showPhonemeErrorResult(phonemeFeedbackList);

        // The adapter constructor fills pageTypes, so the dots below are drawn only after it has
        // run, with the right page count.
        DetailsPagerAdapter adpter = new DetailsPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(adpter);
        updatePageDots(pageTypes.size(), 0);

        // The tracker gets an empty sentence when no content was found.
        summaryTracker.onNextQuestionShown(speakingContent != null ? speakingContent.getSentence() : "");
    }


    /**
     * Recolours the sentence from a scored phoneme list. Each phoneme's indexes are inclusive,
     * while a span end is exclusive, hence the +1. Example: a phoneme at 2..3 of "there" spans
     * "er". Phonemes whose score type is none of NORMAL, WARNING or ERROR, including null, are
     * only underlined.
     */
    private void colorPhonemes(List<Phoneme> resultPhonemes) {
        SpannableString spanString = new SpannableString(speakingContent.getSentence());
        for (Phoneme resultPhoneme : resultPhonemes) {
            spanString.setSpan(new UnderlineSpan(), resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (resultPhoneme.getScoreType() == PhonemeScoreType.NORMAL) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, PhonemeScoreType.NORMAL.getColor())),
                        resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (resultPhoneme.getScoreType() == PhonemeScoreType.WARNING) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, PhonemeScoreType.WARNING.getColor())),
                        resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (resultPhoneme.getScoreType() == PhonemeScoreType.ERROR) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, PhonemeScoreType.ERROR.getColor())),
                        resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        contentView.setText(spanString);
    }

    /**
     * Same colouring, but from plain scores matched to the content's phonemes by position. A value
     * equal to none of the three type scores leaves that phoneme underlined but uncoloured.
     */
    private void colorPhonemeScores(int[] scoreOfPhonemes) {
        SpannableString spanString = new SpannableString(speakingContent.getSentence());
        for (int i = 0; i < speakingContent.getPhonemes().size(); i++) {
            Phoneme resultPhoneme = speakingContent.getPhonemes().get(i);
            // Underline all phonemes
            spanString.setSpan(new UnderlineSpan(), resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Color phoneme
            if (scoreOfPhonemes[i] == PhonemeScoreType.NORMAL.getScore()) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, PhonemeScoreType.NORMAL.getColor())),
                        resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (scoreOfPhonemes[i] == PhonemeScoreType.WARNING.getScore()) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, PhonemeScoreType.WARNING.getColor())),
                        resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (scoreOfPhonemes[i] == PhonemeScoreType.ERROR.getScore()) {
                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, PhonemeScoreType.ERROR.getColor())),
                        resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        contentView.setText(spanString);
    }

    /**
     * Returns the cached sound resource for an arpabet key, or null when the key is not in the
     * map.
     */
    private Integer lookupArpabetSoundResId(String potentialArpabetKey) {
        Integer arpabetSoundResId;
        if (CachedSounds.getArpabetSoundMapList().containsKey(potentialArpabetKey)) {
            arpabetSoundResId = CachedSounds.getArpabetSoundMapList().get(potentialArpabetKey);
        } else {
            arpabetSoundResId = null;
        }
        return arpabetSoundResId;
    }

    /**
     * Replaces the total with the sum of the phoneme scores, skipping phonemes with no score type.
     * Example: NORMAL, WARNING and null give NORMAL's score plus WARNING's score.
     */
    private void updateTotalScore(List<Phoneme> phonemes) {
        totalScore = 0;
        for (Phoneme phoneme : phonemes) {
            if (phoneme.getScoreType() != null) {
                totalScore += phoneme.getScoreType().getScore();
            }
        }
        totalScoreView.setText(String.valueOf(totalScore));
    }

    /**
     * Init and bind views
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews() {
        // Total score
        totalScoreView = (TextView) findViewById(R.id.total_score_view);

        // Close button
        ImageView closeButton = (ImageView) findViewById(R.id.bt_close);
        closeButton.setOnClickListener(this);

        // Hints
        hintsLayout = findViewById(R.id.hints_layout);
        hintsLayout.setOnClickListener(this);
        hintsView = (TextView) findViewById(R.id.hints_view);

        // Excellent correct feedback
        excellentFeedbackIcon = (ImageView) findViewById(R.id.iv_excellent_correct_feedback);

        DotProgressBar dotProgressBar = (DotProgressBar) findViewById(R.id.dot_progress_bar);
        // The progress bar is set up here and not kept in a field.
        dotProgressBar.init(R.color.black);
        // Content
        contentView = (TextView) findViewById(R.id.content_view);
        exerciseLayout = findViewById(R.id.exercise_layout);
        exerciseLayout.setOnClickListener(this);

        // Result
        correctSoundText = (TextView) findViewById(R.id.tv_result_correct_sound);
        youSaidText = (TextView) findViewById(R.id.tv_result_you_said);
        resultLayout = findViewById(R.id.ln_result);

        redPlayIcon = (ImageView) findViewById(R.id.iv_play_icon_red);
        greenPlayIcon = (ImageView) findViewById(R.id.play_icon_green);
        findViewById(R.id.layout_you_said).setOnClickListener(this);
        findViewById(R.id.layout_correct_sound).setOnClickListener(this);

        // Details content
        contentLayout = (LinearLayout) findViewById(R.id.ln_content);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // Pages within ten positions of the current one stay attached. That is more than the
        // number of distinct page kinds the adapter adds, so built pages, videos included, are not
        // torn down while swiping.
        viewPager.setOffscreenPageLimit(10);
        viewPager.addOnPageChangeListener(this);
        attrText = (TextView) findViewById(R.id.tv_attr);
        dotLayout = (LinearLayout) findViewById(R.id.ln_dot);
        handleIcon = (ImageView) findViewById(R.id.handle);
        handleIcon.setOnClickListener(this);
        moreDetailsText = (TextView) findViewById(R.id.txtMoreDetails);
        moreDetailsText.setOnClickListener(this);

        // Record button
        recordButton = (RecordButton) findViewById(R.id.record_button);
        recordButton.setImageResId(R.drawable.game_mic_selector);
        recordButton.setRecorderWavColor(R.color.mic_recorder_green_wav_color);
        recordButton.setOnClickListener(this);
        // A long press also toggles recording. Returning true consumes the press, so no click
        // follows it.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleRecording();
                return true;
            }
        });

        // Play button
        playButton = (ImageView) findViewById(R.id.play_button);
        playButton.setOnClickListener(this);

        // Skip
        skipButtonLayout = (LinearLayout) findViewById(R.id.skip_button_layout);
        skipButton = (ImageView) findViewById(R.id.skip_button);
        skipButtonLayout.setOnClickListener(this);

        // Gesture detection, swipe top -> show details pager, swipe bottom -> hide details pager
        RelativeLayout gestureLayout = (RelativeLayout) findViewById(R.id.gesture_layout);
        SwipeDetector swipeDetector = new SwipeDetector(this);
        gestureLayout.setOnTouchListener(swipeDetector);
        swipeDetector.setSwipeListener(new SwipeDetector.OnSwipeListener() {
            @Override
            public void onSwipeTop() {
                showDetailsPager();
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
            }

            @Override
            public void onSwipeBottom() {
                hideDetailsPager();
            }
        });
    }

    private void toggleRecording() {
        // Runs for both the start press and the stop press. It closes the pager, clears the
        // earlier feedback, disables play and skip, and resets the phoneme colours.
        resetForRecording();
        // Get sentence to mark
        String sentence = speakingContent.getSentence();
        // The recorder's state decides whether this press starts or stops recording.
        if (!recorderHelper.isRecording()) {
            // Get streamID and start recording
            screenHelper.getStreamIdAndStartRecording(sentence);
        } else {
            // Stop recording if it has started
            if (recorderHelper.isRecorderChecking() || recorderHelper.isRecordingJustStarted()) {
                // A stop press is ignored while the recorder is still checking or has only just
                // started.
                return;
            }
            // The record button stays disabled after this until enableControls enables it
            // again.
            screenHelper.onUserStoppedRecording(sentence);
            // Disable record button
            recordButton.setEnabled(false);
        }
    }

    /**
     * Plays the cached sound for the expected phoneme. Nothing happens without one, or while the
     * recorder is busy. Controls stay disabled until playback finishes.
     */
    private void playCorrectSound() {
        if (correctSoundResId != null) {
            if (recorderHelper.isRecording() || recorderHelper.isRecorderChecking()) {
                return;
            }
            player.playSound(correctSoundResId, SoundPlayer.SoundType.ELSA_SOUND, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    disableControls();
                }

                @Override
                public void onUpdate() {
                }

                @Override
                public void onFinished() {
                    enableControls();
                }
            });
        }
    }

    /**
     * Guards on the player instead of the recorder, so a press during other playback is ignored. A
     * missing hint file only shows a toast.
     */
    private void playHintAudio() {
        if (player.isPlaying()) {
            return;
        }
        File audioFile = new File(getGlobalHintAudioPath());
        if (audioFile.exists()) {
            player.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    disableControls();
                }

                @Override
                public void onUpdate() {
                }

                @Override
                public void onFinished() {
                    enableControls();
                }
            });
        } else {
            AlertUtils.showShortToast("Audio file not found");
        }
    }

    /**
     * Ignored while recording or checking. The press is counted before the file check, so a
     * missing file is still logged.
     */
    private void playNativeSpeakerAudio() {
        if (recorderHelper.isRecording() || recorderHelper.isRecorderChecking()) {
            return;
        }

        summaryTracker.onNativeSpeakerPlayButtonPress();

        // Play audio
        File audioFile = new File(getAudioPath());
        if (audioFile.exists()) {
            player.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    // The whole word turns green while the reference audio plays and goes back to
                    // neutral when it ends. Any score colours are not restored afterwards.
                    paintPhonemesGreen();
                    disableControls();
                }

                @Override
                public void onUpdate() {
                }

                @Override
                public void onFinished() {
                    resetPhonemeColors();
                    enableControls();
                }
            });
        } else {
            AlertUtils.showShortToast("missing this file in json data");
        }
    }

    /**
     * Plays the file at the fixed practice-speech path, so whatever was recorded last there is
     * heard. It shows a toast when no file exists yet.
     */
    private void playUserAudio() {
        if (recorderHelper.isRecording()) {
            return;
        }
        summaryTracker.onUserPlaybackButtonPress();

        // Play audio
        File audioFile = new File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH);
        if (audioFile.exists()) {
            player.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    disableControls();
                }

                @Override
                public void onUpdate() {
                }

                @Override
                public void onFinished() {
                    enableControls();
                }
            });
        } else {
            AlertUtils.showShortToast(getString(R.string.curriculum_no_voice_recorder));
        }
    }

    /**
     * Both guards must pass: a "you said" sound must be cached, and the recorder must be idle.
     */
    private void playYouSaidAudio() {
        if (youSaidAudioResId == null) {
            return;
        }
        if (recorderHelper.isRecording() || recorderHelper.isRecorderChecking()) {
            return;
        }
        player.playSound(youSaidAudioResId, SoundPlayer.SoundType.ELSA_SOUND, new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {
                disableControls();
            }

            @Override
            public void onUpdate() {
            }

            @Override
            public void onFinished() {
                enableControls();
            }
        });
    }

    /**
     * The result carries the game handler's total, the score the screen started with (-1 when that
     * extra was absent, unlike the 0 default used on entry), and the last raw result as JSON.
     */
    private void setResultExtras() {
        String resultJson = gson.toJson(recordResult);
        Intent intent = new Intent();
        intent.putExtra("highlight.word.score", gameHandler.getTotalScore());
        intent.putExtra("highlight.word.prev.score", getIntent().getIntExtra("highlight.word.score", -1));
        intent.putExtra(EXTRA_KEY_RESULT, resultJson);
        setResult(RESULT_OK, intent);
    }

    /**
     * Show phoneme error result
     */
    private void showPhonemeErrorResult(List<Phoneme> phonemeFeedbackList) {
        if (phonemeFeedbackList == null || phonemeFeedbackList.isEmpty()) {
            resultLayout.setVisibility(View.GONE);
            return;
        }

        // Get phoneme feedback with /blah - blah/ pattern
        for (Phoneme phoneme : phonemeFeedbackList) {
            if (phoneme == null || !phoneme.getErrorTypeArpabet().contains("-")) {
                resultLayout.setVisibility(View.GONE);
            } else {
                // Show view result
                resultLayout.setVisibility(View.VISIBLE);
                // Prepare for you said text
                String phoneticUserSaid = phoneme.getErrorType().split(" - ")[1];
                // Prepare for correct text
                String phoneticCorrect = phoneme.getErrorType().split(" - ")[0];
                youSaidText.setText(!StringUtils.isNullOrEmpty(phoneticUserSaid) ?
                        "/" + phoneticUserSaid + "/" : "");
                correctSoundText.setText(!StringUtils.isNullOrEmpty(phoneticCorrect) ?
                        "/" + phoneticCorrect + "/" : "");
                // Preparing for play audio
                String youSaidArpabet = "" + phoneme.getErrorTypeArpabet().split(" - ")[1];
                String correctArpabet = "" + phoneme.getErrorTypeArpabet().split(" - ")[0];
                youSaidAudioResId = lookupArpabetSoundResId(youSaidArpabet);
                correctSoundResId = lookupArpabetSoundResId(correctArpabet);
                // Set play button
                redPlayIcon.setVisibility(youSaidAudioResId != null ? View.VISIBLE : View.INVISIBLE);
                greenPlayIcon.setVisibility(correctSoundResId != null ? View.VISIBLE : View.INVISIBLE);
                // Set right and left color sound
                if (phoneme.getScoreType() == PhonemeScoreType.WARNING) {
                    youSaidText.setTextColor(ContextCompat.getColor(this, R.color.color_speak_almost));
                    redPlayIcon.setImageResource(R.drawable.selector_icon_speak_yellow);
                } else if (phoneme.getScoreType() == PhonemeScoreType.ERROR) {
                    youSaidText.setTextColor(ContextCompat.getColor(this, R.color.red));
                    redPlayIcon.setImageResource(R.drawable.speak_icon_red);
                }
                return;
            }
        }
    }

    /**
     * Returns the speaking content of the first exercise with a matching id. It returns null when
     * the game, its data or its exercise list is missing, or when no id matches.
     */
    private SpeakingContent findSpeakingContent(int exercise) {
        if (currentGame == null || currentGame.getGameData() == null || currentGame.getGameData().getExercises() == null) {
            return null;
        }
        for (Exercise ex : currentGame.getGameData().getExercises()) {
            if (ex.getId() == exercise) {
                return ex.getSpeakingContent();
            }
        }
        return null;
    }

    private void showDetailsPager() {
        // Does nothing when the pager is already showing, so repeated swipes do not restart the
        // animation or count again in the tracker.
        if (viewPager.getVisibility() == View.VISIBLE) {
            return;
        }
        if (summaryTracker != null)
            summaryTracker.onMoreButtonPress();
        // Show Animation
        final Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
        contentLayout.startAnimation(bottomUp);
        bottomUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // At animation start, the exercise layout is anchored above the content panel and
                // the pager is made visible, so the pager is seen while it slides in.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ABOVE, R.id.ln_content);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                exerciseLayout.setLayoutParams(params);
                setPagerVisible(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Switches the panel background, title, handle, pager and dots together. The "more details"
     * link always takes the opposite state.
     */
    private void setPagerVisible(boolean visible) {
        contentLayout.setBackgroundResource(visible ? R.color.blue_view_pager : R.color.transparent);
        attrText.setVisibility(visible ? View.VISIBLE : View.GONE);
        handleIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
        viewPager.setVisibility(visible ? View.VISIBLE : View.GONE);
        dotLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        moreDetailsText.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void hideDetailsPager() {
        // Does nothing when the pager is already hidden. toggleRecording relies on this when it
        // calls here before each recording.
        if (viewPager.getVisibility() == View.GONE) {
            return;
        }
        // Show Animation
        final Animation bottomDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
        contentLayout.startAnimation(bottomDown);
        bottomDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Re-centring and hiding happen only at animation end, so the panel slides out
                // before it disappears.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                exerciseLayout.setLayoutParams(params);
                setPagerVisible(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Uses six fixed dot views. All dots are reset to white and hidden, then the first totalPage
     * dots are shown and the selected one turns gray. Example: three pages at position 1 show dots
     * 0 to 2 with dot 1 gray. With zero pages, dot 0 is marked but stays hidden and the title is
     * null.
     */
    private void updatePageDots(int totalPage, int selectedPosition) {
        ImageView[] dots = new ImageView[]{
                (ImageView) findViewById(R.id.dot_0),
                (ImageView) findViewById(R.id.dot_1),
                (ImageView) findViewById(R.id.dot_2),
                (ImageView) findViewById(R.id.dot_3),
                (ImageView) findViewById(R.id.dot_4),
                (ImageView) findViewById(R.id.dot_5)};
        // Clear all dot
        for (ImageView dot : dots) {
            dot.setImageResource(R.drawable.dot_white);
            dot.setVisibility(View.GONE);
        }
        // Display dots
        for (int i = 0; i < totalPage; i++) {
            dots[i].setVisibility(View.VISIBLE);
        }
        // Select position
        dots[selectedPosition].setImageResource(R.drawable.dot_gray);
        // Change attribute title
        TextView tvAttr = (TextView) findViewById(R.id.tv_attr);
        tvAttr.setText(getPageTitle(selectedPosition));
    }

    /**
     * Both description kinds share the definition title and both video kinds share the video
     * title. An index outside pageTypes gives null.
     */
    private String getPageTitle(int index) {
        String title = null;
        if (index >= 0 && index < pageTypes.size()) {
            String pageType = pageTypes.get(index);
            switch (pageType) {
                case "PAGE_TRANSCRIPT":
                    title = getString(R.string.test_ipa);
                    break;
                case "PAGE_DESCRIPTION_MOTHER_TONGUE":
                case "PAGE_DESCRIPTION_EN":
                    title = getString(R.string.test_definition);
                    break;
                case "PAGE_ILLUSTRATION":
                    title = getString(R.string.test_illustration);
                    break;
                case "PAGE_EXAMPLE":
                    title = getString(R.string.test_example);
                    break;
                case "PAGE_VIDEO_I18N":
                    title = getString(R.string.video_tutorial);
                    break;
                case "PAGE_VIDEO":
                    title = getString(R.string.video_tutorial);
                    break;
            }
        }
        return title;
    }

    /**
     * Page adapter
     */
    private class DetailsPagerAdapter extends FragmentStatePagerAdapter {
        private String transcript = "";
        private String englishDescription = "";
        private String motherTontueDescription = "";
        /**
         * Language code passed with the mother-tongue description. It is set by
         * getLocalizedDescription for the map format, or to "vi" or "ja" for the list format.
         */
        private String descriptionLanguage = "";
        private String imagePath = "";
        private String imageDescription = "";
        private String videoPath = "";
        private String videoPathI18n = "";

        public DetailsPagerAdapter(FragmentManager fm) {
            super(fm);
            // pageTypes belongs to the activity, so it is cleared before being refilled to avoid
            // keys from an earlier adapter.
            pageTypes.clear();
            videoPath = getYoutubeVideoPath();
            videoPathI18n = getYoutubeVideoPathI18n();

            // Add video path I18n
            if (!StringUtils.isNullOrEmpty(videoPathI18n)) {
                pageTypes.add("PAGE_VIDEO_I18N");
            }
            // Add video path
            if (!StringUtils.isNullOrEmpty(videoPath) && !videoPath.equals(videoPathI18n)) {
                pageTypes.add("PAGE_VIDEO");
            }
            transcript = speakingContent.getTranscription();
            if (!StringUtils.isNullOrEmpty(transcript)) {
                pageTypes.add("PAGE_TRANSCRIPT");
            }

            // A non-null English entry from the per-language lookup selects the newer description
            // format. Null falls back to the older list of descriptions.
            String globalDescEn = speakingContent.getDescriptionI18n(Language.ENGLISH.getLanguageCode(), false);

            if (globalDescEn != null) {
                if (!StringUtils.isNullOrEmpty(globalDescEn)) {
                    englishDescription = globalDescEn;
                    pageTypes.add("PAGE_DESCRIPTION_EN");
                }
                // Mother tongue
                motherTontueDescription = getLocalizedDescription(speakingContent.getDescriptionI18n());
                if (!StringUtils.isNullOrEmpty(motherTontueDescription)) {
                    pageTypes.add("PAGE_DESCRIPTION_MOTHER_TONGUE");
                }
            } else {
                // Old description format: EN, VN and JA language
                List<Description> desc = speakingContent.getDescription();
                if (desc != null && !desc.isEmpty()) {
                    for (Description description : desc) {
                        if (description.getLang().equalsIgnoreCase("En")) {
                            englishDescription = description.getText();
                            if (!StringUtils.isNullOrEmpty(englishDescription)) {
                                pageTypes.add("PAGE_DESCRIPTION_EN");
                            }
                        } else if (description.getLang().equalsIgnoreCase("Vn")) {
                            if (GlobalContext.get(GlobalContext.PREFS).getUserProfile().getNativeLanguage().equalsIgnoreCase(Language.VIETNAMESE.getLanguage())
                                    || LocaleHelper.getSelectedDisplayLanguageCode(IELTSPracticeIndividualWord.this).equalsIgnoreCase(Language.VIETNAMESE.getLanguageCode())
                                    || LocaleHelper.getDeviceLanguage().equalsIgnoreCase(Language.VIETNAMESE.getLanguageCode())) {
                                motherTontueDescription = description.getText();
                                descriptionLanguage = "vi";
                                if (!StringUtils.isNullOrEmpty(motherTontueDescription)) {
                                    pageTypes.add("PAGE_DESCRIPTION_MOTHER_TONGUE");
                                }
                            }
                        } else if (description.getLang().equalsIgnoreCase("ja")) {
                            // JAPANESE
                            if (GlobalContext.get(GlobalContext.PREFS).getUserProfile().getNativeLanguage().equalsIgnoreCase(Language.JAPANESE.getLanguage())
                                    || LocaleHelper.getSelectedDisplayLanguageCode(IELTSPracticeIndividualWord.this).equalsIgnoreCase(Language.JAPANESE.getLanguageCode())
                                    || LocaleHelper.getDeviceLanguage().equalsIgnoreCase(Language.JAPANESE.getLanguageCode())) {
                                motherTontueDescription = description.getText();
                                descriptionLanguage = "ja";
                                if (!StringUtils.isNullOrEmpty(motherTontueDescription)) {
                                    pageTypes.add("PAGE_DESCRIPTION_MOTHER_TONGUE");
                                }
                            }
                        }
                    }
                }
            }

            imagePath = speakingContent.getImagePath();
            if (!StringUtils.isNullOrEmpty(imagePath)) {
                pageTypes.add("PAGE_ILLUSTRATION");
            }

            // Example
            if (!StringUtils.isNullOrEmpty(speakingContent.getExample())) {
                pageTypes.add("PAGE_EXAMPLE");
            }
        }

        /**
         * Side effect: the language chosen by MapUtility is stored in descriptionLanguage for the
         * mother-tongue page. The result is an empty string when no language is chosen or its text
         * is null or empty.
         */
        private String getLocalizedDescription(Map<String, String> metadataDescription) {
            String description = "";
            descriptionLanguage = MapUtility.getDescriptionLanguage(metadataDescription, IELTSPracticeIndividualWord.this);
            if (!StringUtils.isNullOrEmpty(descriptionLanguage)) {
                description = speakingContent.getDescriptionI18n(descriptionLanguage, false);
            }
            if (StringUtils.isNullOrEmpty(description)) {
                description = "";
            }
            return description;
        }

        @Override
        public int getCount() {
            // Reads the shared list, so the count matches the keys the constructor added.
            return pageTypes.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page key is mapped to a case number and then to a fragment. An unrecognised key
            // leaves the fragment null.
            String type = pageTypes.get(position);
            int caseKey = -1;
            switch (type) {
                case "PAGE_TRANSCRIPT":
                    caseKey = 0;
                    break;
                case "PAGE_DESCRIPTION_EN":
                    caseKey = 1;
                    break;
                case "PAGE_DESCRIPTION_MOTHER_TONGUE":
                    caseKey = 2;
                    break;
                case "PAGE_ILLUSTRATION":
                    caseKey = 3;
                    break;
                case "PAGE_EXAMPLE":
                    caseKey = 4;
                    break;
                case "PAGE_VIDEO":
                    caseKey = 5;
                    break;
                case "PAGE_VIDEO_I18N":
                    caseKey = 6;
                    break;
            }
            Fragment fragment = null;
            switch (caseKey) {
                case 0:
                    fragment = IPAFragment.newInstance(transcript);
                    break;
                case 1:
                    fragment = DefinitionFragment.newInstance(englishDescription, "en");
                    break;
                case 2:
                    fragment = DefinitionFragment.newInstance(motherTontueDescription, descriptionLanguage);
                    break;
                case 3:
                    // Image paths are relative to the module, so resourcePath is prefixed. The
                    // description passed along is always the field's initial empty string.
                    fragment = IllustrationFragment.newInstance(resourcePath + imagePath, imageDescription);
                    break;
                case 4:
                    fragment = ExampleFragment.newInstance(speakingContent.getExample());
                    break;
                case 5:
                    fragment = YoutubeVideoFragment.newInstance(videoPath, false);
                    ((YoutubeVideoFragment) fragment).initPlayer();
                    break;
                case 6:
                    fragment = YoutubeVideoFragment.newInstance(videoPathI18n, false);
                    ((YoutubeVideoFragment) fragment).initPlayer();
                    break;
            }
            return fragment;
        }
    }

    private void resetForRecording() {
        // Closes the details pager and clears the result feedback, so the new attempt starts from
        // an uncoloured word.
        hideDetailsPager();
        // Prepare new layout
        hintsLayout.setVisibility(View.GONE);
        excellentFeedbackIcon.setVisibility(View.GONE);
        playButton.setEnabled(false);
        skipButtonLayout.setEnabled(false);
        skipButton.setEnabled(false);
        resetPhonemeColors();
    }

    /**
     * Underlines every reference phoneme and colours it dark green. It is used while the
     * native-speaker audio plays.
     */
    private void paintPhonemesGreen() {
        SpannableString spanString = new SpannableString(speakingContent.getSentence());
        for (Phoneme resultPhoneme : speakingContent.getPhonemes()) {
            spanString.setSpan(new UnderlineSpan(), resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.darker_green)), resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setText(spanString);
    }

    /**
     * Same spans as paintPhonemesGreen, but with the neutral text colour, so any earlier score
     * colouring is dropped.
     */
    private void resetPhonemeColors() {
        SpannableString spanString = new SpannableString(speakingContent.getSentence());
        for (Phoneme resultPhoneme : speakingContent.getPhonemes()) {
            spanString.setSpan(new UnderlineSpan(), resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.text_dark_white_selector)), resultPhoneme.getStartIndex(), resultPhoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        contentView.setText(spanString);
    }

    /**
     * Called once a result is scored. It hides the progress dots, shows and re-enables play and
     * skip, and re-enables recording. CORRECT shows the excellent icon and hides the tip; any
     * other score type shows the tip.
     */
    private void showScoreFeedback(ScoreType scoreType) {
        uiHelper.hideDotProgress();
        playButton.setVisibility(View.VISIBLE);
        skipButtonLayout.setVisibility(View.VISIBLE);
        enableControls();
        hintsLayout.setVisibility(scoreType == ScoreType.CORRECT ? View.GONE : View.VISIBLE);
        // Set excellent score feedback
        excellentFeedbackIcon.setVisibility(scoreType == ScoreType.CORRECT ? View.VISIBLE : View.GONE);
    }

    /**
     * Enables record, play and skip and resets the mic icon; this pairs with disableControls.
     */
    private void enableControls() {
        // The mic icon goes back to the idle selector, the same one updateButtonVisibility uses
        // when not recording.
        recordButton.setImageRes(R.drawable.game_mic_selector);
        recordButton.setEnabled(true);
        playButton.setEnabled(true);
        skipButtonLayout.setEnabled(true);
        skipButton.setEnabled(true);
    }

    /**
     * Leaves the mic icon as it is; only enableControls resets it.
     */
    private void disableControls() {
        recordButton.setEnabled(false);
        playButton.setEnabled(false);
        skipButtonLayout.setEnabled(false);
        skipButton.setEnabled(false);
    }

    /**
     * Plays a random sound for the score type as a system sound. Its callbacks are empty, so this
     * playback does not disable or enable the controls.
     */
    private void playScoreSound(ScoreType scoreType) {
        player.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND,
                new SoundPlayer.SoundPlayerCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onUpdate() {
                    }

                    @Override
                    public void onFinished() {
                    }
                });
    }

    private int getPerfectScore() {
        // Every phoneme at NORMAL. Example: with five phonemes and a NORMAL score of s, the
        // perfect score is 5s; initFromIntent compares the starting score to it.
        return speakingContent.getPhonemes().size() * PhonemeScoreType.NORMAL.getScore();
    }
}
