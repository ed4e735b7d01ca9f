/*
 * Runs an IELTS-style speaking lesson as an Android activity: each valid exercise shows a prompt
 * sentence and plays its audio, then reveals the sentence the user must say and starts recording
 * automatically. Recording goes through GameScreenHelper, and the scored stream comes back in
 * onStreamFinished, which builds a GameScoreCalculator, saves the take as a numbered wav file,
 * writes the result entry and colors the answer text by phoneme score. Bold word links in the
 * scored text open a single-word practice activity, and a better score returned from it is spliced
 * back into the stored result in onActivityResult. The fields currentExercise, recorderResult,
 * resultPhonemes, matchedPhonemes and selectedLink carry state between these steps, so a stream
 * must finish before links become clickable or practice results can be merged.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.content.server.model.Link;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.conversation.ConvoGameHandler;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.IELTSUIHelper;
import us.brinonex.elsa.screens.game.helper.UIHelper;
import us.brinonex.elsa.screens.widget.ColoredBackgroundSpan;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.sound.MusicHolder;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DotProgressBar;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;

public class IELTSGameScreen extends GameBaseActivity implements GameInterface,
        View.OnClickListener {

    /**
     * Set again for each new question by resetQuestionViews; the first finished play of the
     * question audio clears it, and only that play reveals the answer and starts recording.
     */
    private boolean firstPlayPending = true;
    /**
     * Resolved once when the class loads. Each question's recording is stored here as pair_N.wav,
     * where N is currentQuestionIndex minus one, so a question index of 3 maps to pair_2.wav.
     */
    private static final String conversationRecordDir = FileUtils.getConversationRecorderDirectory().getAbsolutePath();
    /**
     * Request code that onActivityResult matches to accept results from the word practice
     * activity.
     */
    private static final int IELTS_INDIVIDUAL_PRACTICE_SCREEN_CODE = 69;

    private View dummyView;
    private LinearLayout skipButtonLayout;
    private ImageView skipButton;
    private RecordButton recordButton;
    private TextView guideView;
    private TextView nativeSpeakerView;
    /**
     * Index of the last valid exercise as counted by countValidExercises. It is one less than the
     * number of valid exercises and stays -1 when there are none, which onCreate treats as a
     * failed start.
     */
    private int lastExerciseIndex = -1;
    private RoundCornerProgressBar gameProgressBar;
    private View bottomNavLayout;
    // Top views
    private View questionLayout;
    private View questionBox;
    private TextView questionView;
    private View answerLayout;
    private View answerBox;
    private TextView answerView;
    private View earLayout;
    private GameScoreCalculator scoreCalculator;

    // 0 QUESTION, 1 NATIVE SPEAKER, 2 USER
    private int playState = -1;
    private SoundPlayer soundPlayer;
    private Exercise currentExercise;
    /**
     * Phonemes scored by the current GameScoreCalculator; used to pick link colors, to underline
     * phonemes and to sum the link score sent to word practice.
     */
    private List<Phoneme> resultPhonemes;
    /**
     * User phonemes whose start and end indexes match a reference phoneme of the speaking content,
     * built by intersectPhonemes; filtered per link into the practice screen's feedback JSON.
     */
    private List<Phoneme> matchedPhonemes;
    /**
     * Last stream result. onActivityResult edits its phoneme list in place, so onStreamFinished
     * must have set it before a practice result arrives.
     */
    private SpeechRecorderResult recorderResult;
    /**
     * Kept from onStreamFinished so the calculator can be rebuilt with the same sentence, stress
     * markers and phonemes after a practice result is merged.
     */
    private GenericContent scoringContent;
    /**
     * Set in onStop and cleared in onResume; updateButtonVisibility ignores calls while it is set,
     * and onStop stops recording only on the first stop.
     */
    private boolean screenStopped = false;
    private GameScreenHelper gameScreenHelper;
    private UIHelper uiHelper;
    /**
     * Link most recently tapped in the answer text. openWordPractice checks the score array
     * against it, and onActivityResult uses its range to place and shift the returned phonemes.
     */
    private Link selectedLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a game the layout is never set and the views stay unbound; onResume and onStop
        // make the same check before touching them.
        if (currentGame() == null) {
            return;
        }
        setContentView(R.layout.activity_game_ielts_screen);
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        if (preference != null) {
            preference.updateLastPlayedGameType(GameType.IELTS.getGameType());
        }
        // Views must be bound before initHelpers, which sets the progress bar maximum.
        bindViews();
        initHelpers();
        // Start the lesson. Load the first question right away unless there is intro audio.
        if (lastExerciseIndex != -1) {
            if (isRecordingPermissionsGranted()) {
                // When there is intro audio, or recording permission is missing, no question is
                // loaded in this method.
                if (StringUtils.isNullOrEmpty(getIntroAudioUrl())) {
                    // Load the question:
                    currentQuestionIndex++;
                    // currentQuestionIndex comes from the base class and is advanced before
                    // loading, the same step the skip button takes.
                    loadQuestion(currentQuestionIndex);
                }
            }
        } else {
            // Shows the localized message if there is nothing in the exercises
            AlertUtils.showToast(getString(R.string.game_fail_to_start_lesson));
            this.finish();
        }
    }

    /**
     * Order matters: the sound player must exist before GameScreenHelper receives it, and
     * lastExerciseIndex must be computed before the progress maximum. With three valid exercises
     * lastExerciseIndex is 2 and the maximum is 3, which matches the progress of
     * currentQuestionIndex + 1 set in resetQuestionViews.
     */
    private void initHelpers() {
        // Initialize sound player.
        soundPlayer = new SoundPlayer(this);
        uiHelper = new IELTSUIHelper(this, findViewById(android.R.id.content));
        gameScreenHelper = new GameScreenHelper(this, summaryTracker, soundPlayer, recorderHelper, uiHelper);
        lastExerciseIndex = countValidExercises();
        gameProgressBar.setMax(lastExerciseIndex + 1);
    }

    /**
     * Looks up the views the screen uses and wires their click listeners; a long press on the
     * record button toggles recording just as a tap does.
     */
    private void bindViews() {
        DotProgressBar dotProgressBar = (DotProgressBar) findViewById(R.id.dot_progress_bar);
        dotProgressBar.init(R.color.black);
        dummyView = findViewById(R.id.dummy_view);
        skipButtonLayout = (LinearLayout) findViewById(R.id.skip_button_layout);
        skipButton = (ImageView) findViewById(R.id.skip_button);
        skipButtonLayout.setOnClickListener(this);

        recordButton = (RecordButton) findViewById(R.id.record_button);
        recordButton.setOnClickListener(this);
        // Returning true consumes the long press, so the normal click does not also fire and
        // toggle recording a second time.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleRecording();
                return true;
            }
        });
        recordButton.setImageResId(R.drawable.game_mic_selector);
        recordButton.setRecorderWavColor(R.color.mic_recorder_green_wav_color);

        ((ImageView) findViewById(R.id.bt_close)).setOnClickListener(this);
        bottomNavLayout = findViewById(R.id.bottom_nav_layout);
        gameProgressBar = (RoundCornerProgressBar) findViewById(R.id.game_progress_bar);

        // Top Views
        totalScoreView = (TextView) findViewById(R.id.total_score_view);
        questionLayout = findViewById(R.id.question_layout);
        questionBox = findViewById(R.id.question_box);
        questionBox.setOnClickListener(this);
        questionView = (TextView) findViewById(R.id.question);
        answerLayout = findViewById(R.id.answer_layout);
        answerBox = findViewById(R.id.answer_box);
        answerBox.setOnClickListener(this);
        earLayout = findViewById(R.id.ear_layout);
        earLayout.setOnClickListener(this);
        answerView = (TextView) findViewById(R.id.answer);

        // Feedback views
        guideView = (TextView) findViewById(R.id.tv_guide);
        nativeSpeakerView = (TextView) findViewById(R.id.tv_native_speaker);
    }

    /**
     * Dispatches by view id. Skip is counted by the summary tracker and advances to the next
     * question, which ends the game once the index passes lastExerciseIndex. The question box
     * replays the prompt, the answer box plays the native speaker audio and the ear layout plays
     * the user's own take.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.skip_button_layout) {
            // Move next question without recording.
            summaryTracker.onSkipButtonPress();
            currentQuestionIndex++;
            loadQuestion(currentQuestionIndex);
        } else if (id == R.id.record_button) {
            toggleRecording();
        } else if (id == R.id.bt_close) {
            confirmQuit();
        } else if (id == R.id.question_box) {
            playQuestionAudio(currentExercise);
        } else if (id == R.id.answer_box) {
            // Play native speaker audio.
            summaryTracker.onNativeSpeakerPlayButtonPress();
            playNativeSpeaker(currentExercise);
        } else if (id == R.id.ear_layout) {
            // Play user voice recording.
            summaryTracker.onUserPlaybackButtonPress();
            playUserRecording();
        }
    }

    /**
     * Starts recording when idle and stops it when recording, but a stop is ignored while the
     * recorder is still checking or has only just started. Skip is disabled first so it cannot be
     * pressed mid-recording, and prepareRecording clears earlier feedback and restores the plain
     * answer text before either branch runs.
     */
    private void toggleRecording() {
        // The moment record button is pushed, this is to prevent pushing skip button while
        // recording is happening.
        skipButtonLayout.setEnabled(false);
        skipButton.setEnabled(false);
        prepareRecording();
        String userLine = currentExercise.getSpeakingContent().getSentence();
        // Without a sentence to say there is nothing to record against, so the method ends after
        // the toast.
        if (StringUtils.isNullOrEmpty(userLine)) {
            AlertUtils.showShortToast(getString(R.string.recorder_not_ready));
            return;
        }
        if (!isRecording()) {
            // The helper gets the stream id for this sentence and starts recording; the scored
            // result later comes back through onStreamFinished.
            gameScreenHelper.getStreamIdAndStartRecording(userLine);
        } else if (!recorderHelper.isRecorderChecking() && !recorderHelper.isRecordingJustStarted()) {
            gameScreenHelper.onUserStoppedRecording(userLine);
            // Record stays disabled until enableRecordingControls runs again, for example in
            // showResult after scoring or in onTimeOut.
            recordButton.setEnabled(false);
        }
    }

    /**
     * Stops recording and any sound before asking whether to quit. isSoundPlaying is captured
     * before the player is stopped; choosing No re-enables the controls and, if sound had been
     * playing, tries to resume the question audio.
     */
    private void confirmQuit() {
        // Stop recording.
        gameScreenHelper.stopRecording(true);
        boolean isSoundPlaying = soundPlayer.isPlaying();
        soundPlayer.onStop();

        showQuitLevelDialog(new AlertUtils.YesNoCallBack() {
            @Override
            public void onNoButtonPress() {
                enableRecordingControls();
                // resumeQuestionAudio replays only when the question audio was the one playing and
                // its first play had not finished.
                if (isSoundPlaying)
                    resumeQuestionAudio();
            }

            @Override
            public void onYesButtonPress() {
                quitLevel();
            }
        });
    }

    /**
     * Reloads the current question rather than advancing, so the views are reset and the prompt
     * plays again from the start.
     */
    @Override
    protected void onResumeGameBase() {
        // Reload the current question.
        loadQuestion(currentQuestionIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentGame() == null) {
            return;
        }

        // Clearing the flag lets updateButtonVisibility act again after onStop set it.
        screenStopped = false;
        enableRecordingControls();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the prompt when the activity comes back to the foreground if its first play had
        // been interrupted.
        resumeQuestionAudio();
    }

    /**
     * Plays back the user's take for this question. It does nothing while recording or while any
     * sound is playing, so taps cannot overlap audio.
     */
    private void playUserRecording() {
        if (recorderHelper.isRecording() || soundPlayer.isPlaying()) {
            return;
        }

        // Same pair_N.wav name that onStreamFinished copies the recording to; N is
        // currentQuestionIndex minus one.
        File audioFile = new File(conversationRecordDir + "/pair_" + (currentQuestionIndex - 1) + ".wav");
        if (audioFile.exists()) {
            soundPlayer.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    // Play state ***** USER VOICE ******
                    playState = 2;
                    // Controls stay disabled for the length of playback and come back in
                    // onFinished.
                    disableRecordingControls();
                }

                @Override
                public void onUpdate() {

                }

                @Override
                public void onFinished() {
                    enableRecordingControls();
                    playState = -1;
                }
            });
        } else {
            AlertUtils.showShortToast("No voice recorded");
        }
    }

    /**
     * Hides answer, feedback and navigation before a new question is shown and rearms
     * firstPlayPending so the coming prompt play starts recording. Progress is the index plus one,
     * so question 0 shows as step 1 of the maximum set in initHelpers.
     */
    private void resetQuestionViews() {
        answerLayout.setVisibility(View.GONE);
        guideView.setVisibility(View.GONE);
        nativeSpeakerView.setVisibility(View.GONE);
        earLayout.setVisibility(View.INVISIBLE);
        hideBottomNav();
        firstPlayPending = true;
        gameProgressBar.setProgress(currentQuestionIndex + 1);
        // Skip reappears only in showResult, after an answer has been scored.
        skipButtonLayout.setVisibility(View.INVISIBLE);
    }

    private void hideBottomNav() {
        bottomNavLayout.setVisibility(View.INVISIBLE);
    }

    private void showBottomNav() {
        bottomNavLayout.setVisibility(View.VISIBLE);
    }

    private void enableRecordingControls() {
        // Also restores the idle mic icon, which updateButtonVisibility may have switched to the
        // recording icon.
        recordButton.setImageRes(R.drawable.game_mic_selector);
        recordButton.setEnabled(true);
        skipButtonLayout.setEnabled(true);
        skipButton.setEnabled(true);
    }

    private void disableRecordingControls() {
        recordButton.setEnabled(false);
        skipButtonLayout.setEnabled(false);
        skipButton.setEnabled(false);
    }

    /**
     * Central step for moving between questions: an index past lastExerciseIndex ends the game
     * instead of loading. Otherwise the views are reset before the exercise is shown, so stale
     * feedback never appears with the new prompt; then the prompt audio plays and the base class
     * is told a new question is on screen.
     */
    private void loadQuestion(int questionIndex) {
        if (questionIndex > lastExerciseIndex) {
            onGameFinished();
            return;
        }
        resetQuestionViews();

        currentExercise = getValidExercise(questionIndex);
        showExercise(currentExercise);

        // Play question audio.
        playQuestionAudio(currentExercise);

        // Lets the game data manager know that a new question is being shown to the user.
        onNextQuestionShown();
    }

    /**
     * Maps an index among valid exercises to the exercise itself, skipping invalid ones. With
     * exercises [A valid, B invalid, C valid], index 0 gives A and index 1 gives C; an index
     * beyond the valid ones gives null. It stays in step with countValidExercises because both use
     * isValidExercise.
     */
    private Exercise getValidExercise(int validIndex) {
        int exerciseIndex = -1;
        for (Exercise exercise : getExercises()) {
            if (isValidExercise(exercise)) {
                exerciseIndex++;
                if (exerciseIndex == validIndex) {
                    return exercise;
                }
            }
        }
        return null;
    }

    @Override
    protected SpeakingContent getContent() {
        // Null before the first question is loaded.
        return currentExercise != null ? currentExercise.getSpeakingContent() : null;
    }

    @Override
    protected int getCurriculumIndex() {
        // Exercise id of the current question, or 0 before one is loaded; getExerciseId returns
        // the same value.
        return currentExercise != null ? currentExercise.getId() : 0;
    }

    /**
     * Plays the native speaker's recording of the exercise's answer.
     */
    private void playNativeSpeaker(final Exercise exercise) {
        // Plays only when the file exists and nothing is being recorded; otherwise the tap does
        // nothing.
        File audioFile = new File(getSpeakingAudioPath(exercise));
        if (audioFile.exists() && !isRecording()) {
            soundPlayer.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    // ***** NATIVE SPEAKER *****
                    playState = 1;
                    disableRecordingControls();
                }

                @Override
                public void onUpdate() {

                }

                @Override
                public void onFinished() {
                    enableRecordingControls();
                    playState = -1;
                }
            });
        }
    }

    /**
     * Plays the prompt for an exercise and drives the start of each question. When the first play
     * finishes, the answer area and bottom navigation appear and a simulated click on the record
     * button starts recording. Later plays, such as replays from the question box, only reset
     * playState and the controls.
     */
    private void playQuestionAudio(final Exercise exercise) {
        if (isRecording()) {
            return;
        }


        File audioFile = new File(getConversationAudioPath(exercise));
        SoundPlayer.SoundPlayerCallback soundPlayerCallback = new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {
                // ***** QUESTION *****
                playState = 0;
                disableRecordingControls();
            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onFinished() {
                playState = -1;
                enableRecordingControls();
                if (firstPlayPending) {
                    firstPlayPending = false;
                    showBottomNav();
                    dummyView.setVisibility(View.GONE);
                    answerLayout.setVisibility(View.VISIBLE);
                    // BufferType.SPANNABLE matters because later code casts the view's text to
                    // Spannable to add score colors and link spans.
                    answerView.setText(getContent().getSentence(), TextView.BufferType.SPANNABLE);
                    // performClick goes through onClick to toggleRecording, so recording starts
                    // automatically once the prompt ends.
                    recordButton.performClick();
                }
            }
        };
        if (audioFile.exists()) {
            soundPlayer.playSound(audioFile, soundPlayerCallback);
        } else {
            // With no prompt file the finish step runs at once, so the question still reveals the
            // answer and starts recording.
            soundPlayerCallback.onFinished();
        }
    }

    /**
     * Handles the result of the individual word practice screen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Accepts only an OK result from the practice activity whose new word score beats the
        // previous one; both score extras default to -1 when missing.
        if (requestCode == IELTS_INDIVIDUAL_PRACTICE_SCREEN_CODE && resultCode == RESULT_OK && data.getIntExtra("highlight.word.score", -1) > data.getIntExtra("highlight.word.prev.score", -1)) {
            String stringResponse = data.getStringExtra("ielts.individual.practice.result");
            SpeechRecorderResult result = new Gson().fromJson(stringResponse, SpeechRecorderResult.class);
            if (result != null) {
                List<Phoneme> Phonemes = new ArrayList<>();
                int insertLocation = -1;
                // Splits the stored phonemes: those inside the selected link's range are dropped
                // and the index of the first such phoneme becomes the insert point, while all
                // others are kept in order.
                for (int i = 0; i < recorderResult.getPhonemes().size(); i++) {
                    Phoneme p = recorderResult.getPhonemes().get(i);
                    if (p.getStartIndex() >= selectedLink.getStartIndex() && p.getEndIndex() <= selectedLink.getEndIndex()) {
                        if (insertLocation == -1) {
                            insertLocation = i;
                        }
                    } else {
                        Phonemes.add(p);
                    }
                }
                // No stored phoneme lay inside the link, so there is no place to splice the new
                // ones.
                if (insertLocation == -1) {
                    AlertUtils.showToast(getString(R.string.unable_to_response));
                    return;
                }
                // Edits the result's own list in place, so later reads of recorderResult see the
                // merged phonemes.
                recorderResult.getPhonemes().clear();
                recorderResult.getPhonemes().addAll(Phonemes);
                for (Phoneme phoneme : result.getPhonemes()) {
                    // Practice phonemes are indexed within the word; adding the link start moves
                    // them to sentence positions. For a link at 4 to 8, a phoneme at 0 to 1
                    // becomes 4 to 5 and is inserted at the saved position, keeping its order
                    // among the other new phonemes.
                    phoneme.setStartIndex(phoneme.getStartIndex() + selectedLink.getStartIndex());
                    phoneme.setEndIndex(phoneme.getEndIndex() + selectedLink.getStartIndex());
                    recorderResult.getPhonemes().add(insertLocation++, phoneme);
                }
                // Same recording path as in onStreamFinished; the take is not replaced, only its
                // scores change.
                String filePath = conversationRecordDir + "/pair_" + (currentQuestionIndex - 1) + ".wav";
                // The calculator is rebuilt from the merged result and the content saved in
                // onStreamFinished, this time without the summary tracker.
                scoreCalculator = new GameScoreCalculator(scoringContent, currentGame.getGameType(), recorderResult);
                // This reads the calculator built for the updated result.
                resultPhonemes = scoreCalculator.getResultPhonemes();
                ScoreType scoreType = scoreCalculator.getScoreType();
                // The handler's detailed entry and the score view are updated only when the
                // base-class update for this stream id returns true.
                if (updateResultEntry(gameScreenHelper.getStreamId(getContent().getSentence()), currentQuestionIndex - 1, getContent().getSentence(), scoreCalculator)) {
                    updateResultEntry(resultPhonemes, recorderResult.getPhonemes(), getContent().getSentenceLinks(), filePath, scoreType, ScoreType.fromScoreType(recorderResult.getStreamScoreTypeUser()), recorderResult.getNativenessScorePercentageUser(), scoreCalculator.getEpsScorePercentage().floatValue());
                    updateScoreView();
                }
                // showResult redraws the answer colors and link spans from the merged phonemes.
                showResult(recorderResult);
            }
        }
    }

    /**
     * Rebuilds the answer text before recording: the whole sentence gets the plain conversation
     * color, each reference phoneme is underlined and each link is bolded. Start and end indexes
     * are inclusive, so a phoneme at 0 to 2 in "cat" covers span 0 to 3; an entry with any index
     * outside the sentence is skipped.
     */
    private void resetAnswerText() {
        SpannableString ss = new SpannableString(getContent().getSentence());
        final int offset = 0;
        int stringLength = getContent().getSentence().length();
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.convo_text_color)), offset, stringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        for (Phoneme phoneme : getContent().getPhonemes()) {
            if (phoneme.getStartIndex() < 0 || phoneme.getStartIndex() >= stringLength || phoneme.getEndIndex() < 0 || phoneme.getEndIndex() >= stringLength) {
                continue;
            }
            UnderlineSpan span = new UnderlineSpan();
            ss.setSpan(span, phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        for (Link link : getContent().getSentenceLinks()) {
            if (link.getStartIndex() < 0 || link.getStartIndex() >= stringLength || link.getEndIndex() < 0 || link.getEndIndex() >= stringLength) {
                continue;
            }
            StyleSpan span1 = new StyleSpan(Typeface.BOLD);
            ss.setSpan(span1, link.getStartIndex(), link.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        answerView.setText(ss);
    }

    private void showResultFeedback(List<Phoneme> resultPhonemes) {
        // Phoneme score colors are applied before the link spans are added to the same text.
        colorPhonemeScores(resultPhonemes);
        highlightLinks(getContent().getSentenceLinks());
        PhonemeClickMovementMethod.install(answerView);
        // A transparent highlight color keeps a tapped link from being drawn with a highlight
        // background.
        answerView.setHighlightColor(Color.TRANSPARENT);
    }

    /**
     * Open a new screen for individual word practice
     */
    private void openWordPractice(final Link link) {
        // Stops any playing audio first and resets playState so the controls are usable when this
        // screen returns.
        if (soundPlayer.isPlaying()) {
            soundPlayer.onStop();
            playState = -1;
            enableRecordingControls();
        }
        Gson gson = new Gson();
        Intent intent = new Intent(this, IELTSPracticeIndividualWord.class);
        intent.putExtra("module.id.key", currentGame().getModuleId());
        intent.putExtra("game.type.key", GameType.PRONUNCIATION.toString());
        intent.putExtra("question.type.key", QuestionType.SUB_QUESTION.toString());
        // The summed score of the link's phonemes; onActivityResult later compares the practice
        // screen's new score against a previous-score extra.
        intent.putExtra("highlight.word.score", PhonemeLinkUtils.sumScoresInLink(link, resultPhonemes));
        intent.putExtra("lesson.id.key",  currentGame().getLessonId());
        intent.putExtra("order.id.key",  currentGame().getOrderId());
        // link.getExercise() is the id of the exercise that holds the word on its own; without
        // that exercise the word cannot be practised and only a toast is shown.
        Exercise referenceExercise = findExerciseById(link.getExercise());
        if (referenceExercise != null) {
            intent.putExtra("reference.exercise.id", link.getExercise());
            intent.putExtra("question.index.key", link.getExerciseId());
            intent.putExtra("resource.path", getIntent().getStringExtra("resource.path"));
            List<Phoneme> currentWordPhonemes = new ArrayList<>();
            // Keeps matched user phonemes that lie wholly inside the link range; they are sent as
            // JSON feedback for the word.
            for (Phoneme phoneme : matchedPhonemes) {
                if (phoneme.getStartIndex() >= link.getStartIndex() && phoneme.getEndIndex() <= link.getEndIndex()) {
                    currentWordPhonemes.add(phoneme);
                }
            }
            intent.putExtra("ielts.phoneme.feedback", gson.toJson(currentWordPhonemes));
            // -1 when the reference exercise has no phonemes, which never equals an array length
            // and so leads to the failure toast.
            int selectedPhonemesSize = referenceExercise.getSpeakingContent() != null && referenceExercise.getSpeakingContent().getPhonemes() != null ? referenceExercise.getSpeakingContent().getPhonemes().size() : -1;
            // The word opens only when the reference exercise has exactly as many phonemes as
            // scores found in the link. This check and the score array read selectedLink, which
            // the link's click handler sets to the same link before calling.
            if (selectedPhonemesSize != PhonemeLinkUtils.getScoresInLink(selectedLink, resultPhonemes).length) {
                String highlightedWord = "";
                if (!StringUtils.isNullOrEmpty(getContent().getSentence())) {
                    // The end index is inclusive, so the substring ends one past it.
                    highlightedWord = getContent().getSentence().substring(link.getStartIndex(), link.getEndIndex() + 1);
                }
                AlertUtils.showToast(getResources().getString(R.string.failed_to_load_word, highlightedWord));
            } else {
                intent.putExtra("score.of.phonemes.inside.link.array", PhonemeLinkUtils.getScoresInLink(selectedLink, resultPhonemes));
                startActivityForResult(intent, IELTS_INDIVIDUAL_PRACTICE_SCREEN_CODE);
            }
        } else {
            String highlightedWord = "";
            if (!StringUtils.isNullOrEmpty(getContent().getSentence())) {
                highlightedWord = getContent().getSentence().substring(link.getStartIndex(), link.getEndIndex() + 1);
            }
            AlertUtils.showToast(getResources().getString(R.string.failed_to_load_word, highlightedWord));
        }
    }

    /**
     * For each link picks a color from its phonemes: error if any phoneme has an error or no score
     * type, else warning if any has a warning, else normal. Links inside the text get that color,
     * a click span that opens word practice, a ColoredBackgroundSpan and bold, and the link's
     * scored phonemes are underlined.
     */
    private void highlightLinks(List<Link> links) {
        if (answerView != null) {
            int textLength = answerView.getText().length();
            // Relies on the text having been set as a Spannable, as playQuestionAudio and
            // resetAnswerText do.
            Spannable spannable = (Spannable) answerView.getText();
            for (final Link link : links) {
                int errorColor = PhonemeScoreType.NORMAL.getConvoColor();
                if (hasErrorPhoneme(link)) {
                    errorColor = PhonemeScoreType.ERROR.getConvoColor();
                } else if (hasWarningPhoneme(link)) {
                    errorColor = PhonemeScoreType.WARNING.getConvoColor();
                }
                if (link.getStartIndex() >= 0 && link.getStartIndex() < textLength && link.getEndIndex() >= 0 && link.getEndIndex() < textLength) {
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(IELTSGameScreen.this, errorColor)), link.getStartIndex(), link.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ClickableSpan() {
                        public void onClick(View view) {
                            // selectedLink is set before opening practice because openWordPractice
                            // and onActivityResult both read it.
                            selectedLink = link;
                            openWordPractice(selectedLink);
                        }

                        public void updateDrawState(TextPaint ds) {// override updateDrawState
                            ds.setUnderlineText(false); // set to false to remove underline
                        }
                    }, link.getStartIndex(), link.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The background span receives the link's range but is set over the whole
                    // text.
                    ColoredBackgroundSpan background = new ColoredBackgroundSpan(answerView, link.getStartIndex(), link.getEndIndex() + 1, ContextCompat.getColor(IELTSGameScreen.this, R.color.white), 0);
                    spannable.setSpan(background, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), link.getStartIndex(), link.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Underlines are added even when the link itself was out of range, but each
                // phoneme is checked on its own.
                List<Phoneme> linkPhonemes = PhonemeLinkUtils.getPhonemesInLink(link, resultPhonemes);
                for (Phoneme phoneme : linkPhonemes) {
                    if (phoneme.getStartIndex() >= 0 && phoneme.getStartIndex() < textLength && phoneme.getEndIndex() >= 0 && phoneme.getEndIndex() < textLength) {
                        spannable.setSpan(new UnderlineSpan(), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
    }

    private Exercise findExerciseById(int id) {
        // Searches every exercise of the game data, valid or not, for the given id; returns null
        // when none matches.
        List<Exercise> exercises = currentGame.getGameData().getExercises();
        for (Exercise exercise : exercises) {
            if (exercise.getId() == id) {
                return exercise;
            }
        }
        return null;
    }

    private void colorPhonemeScores(List<Phoneme> phonemes) {
        Spannable spannable = (Spannable) answerView.getText();
        for (Phoneme phoneme : phonemes) {
            // Phonemes without a score or marked NO_SCORE keep the color set by
            // resetAnswerText. Indexes are not range-checked here.
            if (phoneme.getScoreType() != null && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, phoneme.getScoreType().getConvoColor())), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * A phoneme whose score type is null counts as an error, so an unscored phoneme in the link
     * gives the whole link the error color.
     */
    private boolean hasErrorPhoneme(final Link link) {
        List<Phoneme> linkPhonemes = PhonemeLinkUtils.getPhonemesInLink(link, resultPhonemes);
        for (Phoneme phoneme : linkPhonemes) {
            PhonemeScoreType scoreType = phoneme.getScoreType();
            if (scoreType != null && scoreType != PhonemeScoreType.ERROR) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Checked only after hasErrorPhoneme finds no error, so a warning color never hides an error.
     */
    private boolean hasWarningPhoneme(final Link link) {
        List<Phoneme> linkPhoneme = PhonemeLinkUtils.getPhonemesInLink(link, resultPhonemes);
        for (Phoneme phoneme : linkPhoneme) {
            if (phoneme.getScoreType() == PhonemeScoreType.WARNING) {
                return true;
            }
        }
        return false;
    }

    private void updateResultEntry(List<Phoneme> phonemes, List<Phoneme> mappedPhonemes, List<Link> links, String filePath, ScoreType sentenceScoreType, ScoreType scoreType, double nativeScore, double eps) {
        // Passes the current exercise's prompt sentence and audio path, its speaking sentence and
        // audio path, and the scoring details to the game handler, with an empty string for one
        // argument.
        getGameHandler().updateResultEntry(currentExercise.getConversationContent().getSentence(),
                getConversationAudioPath(currentExercise),
                currentExercise.getSpeakingContent().getSentence(),
                getSpeakingAudioPath(currentExercise),
                phonemes,
                mappedPhonemes,
                links,
                filePath,
                sentenceScoreType,
                scoreType,
                nativeScore,
                "",
                eps);
    }

    private void showExercise(Exercise exercise) {
        // The dummy view stays visible until the first prompt play finishes and hides it.
        dummyView.setVisibility(View.VISIBLE);
        questionLayout.setVisibility(View.VISIBLE);
        questionView.setText(exercise.getConversationContent().getSentence());
    }

    /**
     * Shows the scored state: colored answer, guide text, nativeness percentage, playback ear and
     * skip button. The percentage is cast to int, so 87.9 shows as "87%".
     */
    private void showResult(SpeechRecorderResult recorderResult) {
        // Color the answer text.
        showResultFeedback(recorderResult.getPhonemes());

        // Show high score text
        guideView.setVisibility(View.VISIBLE);
        nativeSpeakerView.setText(TextUtils.concat((int) recorderResult.getNativenessScorePercentageUser() + "%"));
        nativeSpeakerView.setVisibility(View.VISIBLE);
        earLayout.setVisibility(View.VISIBLE);
        enableRecordingControls();
        skipButtonLayout.setVisibility(View.VISIBLE);
    }

    private String getSpeakingAudioPath(Exercise exercise) {
        // Both audio paths are built from the module base directory, the module id and the lesson
        // id, plus the content's relative audio path.
        return GameBaseActivity.MODULE_BASE_DIRECTORY + getModuleId() + "/" + getLessonId() + "/" + exercise.getSpeakingContent().getAudioPath();
    }

    /**
     * Score types other than these three leave the previous text color unchanged.
     */
    private void setScoreColor(ScoreType scoreType) {
        if (scoreType == ScoreType.CORRECT) {
            nativeSpeakerView.setTextColor(ContextCompat.getColor(this, R.color.darker_green));
        } else if (scoreType == ScoreType.INCORRECT) {
            nativeSpeakerView.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else if (scoreType == ScoreType.ALMOST_CORRECT) {
            nativeSpeakerView.setTextColor(ContextCompat.getColor(this, R.color.color_speak_almost_dark));
        }
    }

    private String getConversationAudioPath(Exercise exercise) {
        return GameBaseActivity.MODULE_BASE_DIRECTORY + getModuleId() + "/" + getLessonId() + "/" + exercise.getConversationContent().getAudioPath();
    }

    /**
     * Handles the scored speech stream. It stores the result, builds the matched phonemes and a
     * GameScoreCalculator, saves the take to pair_N.wav, updates the result entries, draws the
     * feedback, plays score music and finally reports the stream to the summary tracker.
     */
    @Override
    public void onStreamFinished(SpeechRecorderResult recorderResult) {
        String spellingText;

        this.recorderResult = recorderResult;
        // Kept for word practice; only user phonemes whose index range equals a reference
        // phoneme's range are kept.
        matchedPhonemes = intersectPhonemes(currentExercise.getSpeakingContent().getPhonemes(), recorderResult.getPhonemes());

        // Score
        SpeakingContent speakingContent = currentExercise.getSpeakingContent();
        scoringContent = new GenericContent(speakingContent.getSentence(),
                speakingContent.getStressMarkers(),
                speakingContent.getPhonemes());
        scoreCalculator = new GameScoreCalculator(scoringContent, currentGame.getGameType(), recorderResult, summaryTracker);
        spellingText = speakingContent.getSentence();
        ScoreType scoreType = scoreCalculator.getStreamScoreTypeUser();
        // Colors the nativeness text by the user's stream score type before showResult makes it
        // visible.
        setScoreColor(scoreType);
        String filePath = conversationRecordDir + "/pair_" + (currentQuestionIndex - 1) + ".wav";
        // Copies the latest practice recording into this question's file, which the ear button and
        // the result entry both point to.
        FileUtils.copyAudioFile(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH, filePath);
        resultPhonemes = scoreCalculator.getResultPhonemes();
        // The detailed handler entry is written only when the base-class update for this stream
        // returns true.
        if (updateResultEntry(gameScreenHelper.getStreamId(spellingText), currentQuestionIndex - 1, currentExercise.getSpeakingContent().getSentence(), scoreCalculator)) {
            updateResultEntry(resultPhonemes, recorderResult.getPhonemes(), getContent().getSentenceLinks(), filePath, scoreCalculator.getScoreType(), scoreCalculator.getStreamScoreTypeUser(), recorderResult.getNativenessScorePercentageUser(), scoreCalculator.getEpsScorePercentage().floatValue());
        }
        // Show result feedback
        showResult(recorderResult);
        uiHelper.hideDotProgress();
        // Play random score music.
        soundPlayer.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND, new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onFinished() {
                // The network warning is shown after the score music finishes, and only when one
                // or more packets were lost.
                if (recorderResult.getLostPackets() >= 1) {
                    AlertUtils.showShortToast(getString(R.string.network_connection_alert));
                }
            }
        });

        // Update the score view.
        updateScoreView();
        summaryTracker.onStreamFinished(gameScreenHelper.getStreamInitInfo(spellingText), spellingText, scoreCalculator, recorderResult, gameScreenHelper.getAverageUploadSpeed());
    }

    /**
     * Counts valid exercises minus one, giving the index of the last valid one: [A valid, B
     * invalid, C valid] gives 1, and no valid exercises give -1.
     */
    private int countValidExercises() {
        int exerciseIndex = -1;
        for (Exercise exercise : getExercises()) {
            if (isValidExercise(exercise)) {
                exerciseIndex++;
            }
        }
        return exerciseIndex;
    }

    /** Both the conversation and the speaking sentence are present and non-empty. */
    private static boolean isValidExercise(Exercise exercise) {
        return (exercise.getConversationContent() != null &&
                !StringUtils.isNullOrEmpty(exercise.getConversationContent().getSentence())) &&
                (exercise.getSpeakingContent() != null &&
                        !StringUtils.isNullOrEmpty(exercise.getSpeakingContent().getSentence()));
    }

    @Override
    public void quitLevel() {
        if (summaryTracker != null && currentExercise != null) {
            summaryTracker.onQuitLevel(currentExercise.getSpeakingContent().getSentence());
        }
        closeScreen();
    }

    @Override
    protected void onGameFinished() {
        ((ConvoGameHandler) gameHandler).setHandlerForIELTSGame(true);
        gameHandler.onGameFinished();
    }

    @Override
    public boolean onTimeOut(boolean timeOut) {
        // On timeout the waiting indicator is hidden and the controls are re-enabled so another
        // attempt can be made; returns false.
        uiHelper.hideDotProgress();
        enableRecordingControls();
        return false;
    }

    @Override
    public void onStreamFailed(boolean unsuccessful) {

    }

    @Override
    public void updateButtonVisibility() {
        // After onStop, view updates are skipped until onResume clears the flag.
        if (screenStopped) {
            return;
        }
        final boolean isRec = isRecording();
        // The icon follows the recording state; the dot progress is hidden only once recording has
        // stopped.
        recordButton.setImageRes(isRecording() ? R.drawable.game_mic_recording_selector : R.drawable.game_mic_selector);
        if (!isRec) {
            uiHelper.hideDotProgress();
        }
    }

    @Override
    public void onStartShowingDotProgress() {
    }

    @Override
    public boolean isScreenStopped() {
        return screenStopped;
    }

    @Override
    protected void onStop() {
        // Stops audio and recording when the screen leaves view. The screenStopped flag makes the
        // recording stop happen once and is what updateButtonVisibility and isScreenStopped
        // report.
        super.onStop();
        if (currentGame() == null) {
            return;
        }

        // Stop playing sound.
        if (soundPlayer.isPlaying()) {
            soundPlayer.onStop();
        }

        // Stop recording
        if (!screenStopped) {
            screenStopped = true;
            gameScreenHelper.stopRecording(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same quit confirmation as the close button.
        confirmQuit();
    }

    @Override
    public void resumeLevel() {
        enableRecordingControls();
    }

    @Override
    public void restartLevel() {
        onRestartButtonPress();
    }

    @Override
    public int getExerciseId() {
        return getCurriculumIndex();
    }

    @Override
    public int currentExerciseIndex() {
        return currentQuestionIndex;
    }

    @Override
    public String getRefAudioUrl() {
        return null;
    }

    @Override
    public List<Phoneme> getDefaultPhonemes() {
        // Expects currentExercise to be set; returns null only when the exercise has no speaking
        // content.
        if (currentExercise.getSpeakingContent() != null) {
            return currentExercise.getSpeakingContent().getPhonemes();
        }
        return null;
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        return null;
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        if (currentExercise != null && currentExercise.getSpeakingContent() != null) {
            return currentExercise.getSpeakingContent().getTranscriptionArpabet();
        }
        return null;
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
    public String getScreenIdentifier() {
        return "Elsa IELTS Game Screen";
    }

    private void resumeQuestionAudio() {
        // Resume playing question audio if was playing.
        if (playState == 0 && bottomNavLayout.getVisibility() == View.INVISIBLE) {
            playQuestionAudio(currentExercise);
        }
    }

    private void prepareRecording() {
        // Clears the previous result's feedback and restores the unscored answer text before a new
        // recording.
        guideView.setVisibility(View.GONE);
        nativeSpeakerView.setVisibility(View.GONE);
        earLayout.setVisibility(View.INVISIBLE);
        resetAnswerText();
    }

    /**
     * Keeps each user phoneme whose start and end both equal those of some reference phoneme, in
     * user order. A user phoneme is added once per matching reference phoneme, so duplicate
     * reference ranges add it more than once.
     */
    private List<Phoneme> intersectPhonemes(List<Phoneme> defaultPhonemes, List<Phoneme> userPhonemes) {
        List<Phoneme> result = new ArrayList<>();
        for (int i = 0; i < userPhonemes.size(); i++) {
            for (int j = 0; j < defaultPhonemes.size(); j++) {
                if (userPhonemes.get(i).getEndIndex() == defaultPhonemes.get(j).getEndIndex() && userPhonemes.get(i).getStartIndex() == defaultPhonemes.get(j).getStartIndex()) {
                    result.add(userPhonemes.get(i));
                }
            }
        }
        return result;
    }
}
