/*
 * Runs an assessment as a series of spoken sentences. It parses the assessment JSON held in the
 * global context, builds one progress dot per sentence and steps through the sentences with
 * showNextExercise. A record tap goes through GameScreenHelper, and the scored result comes back
 * in onStreamFinished. That method counts incorrect tries, saves the take under the sentence
 * index, passes the scores to AssessmentGameHandler and GameSummaryTracker, and plays a correct or
 * incorrect sound. updateButtonVisibility picks the visible controls from recorder state, player
 * state and recordingCount, and does nothing while screenStopped is set. isV2 chooses the layout
 * and drawables and decides whether the background crossfader is used.
 */
package us.brinonex.elsa.screens.game.assessment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import us.brinonex.elsa.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.content.server.model.assessment.Assessment;
import us.brinonex.elsa.api.content.server.model.assessment.AssessmentSentence;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.StreamScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.base.AssessmentGameInterface;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.screens.game.helper.RecorderHelper;
import us.brinonex.elsa.screens.game.helper.SearchScreenUIHelper;
import us.brinonex.elsa.screens.game.helper.UIHelper;
import us.brinonex.elsa.screens.widget.Crossfader;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DotProgressBar;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.StringUtils;

public class AssessmentGameScreen extends ScreenBase implements AssessmentGameInterface {
    /**
     * Position in sentences of the sentence on screen; it starts at -1 so that the first increment
     * in showNextExercise lands on 0, and getExercise returns null while it is -1.
     */
    private int currentIndex = -1;
    private Assessment assessment;
    private Crossfader bgImage;
    private TextView sentenceView;
    private TextView infoView;
    private View submitButton;
    private ImageView playButton;
    private ProgressBar playProgress;
    private RecordButton recordButton;
    private GameSummaryTracker summaryTracker;
    private GameScreenHelper screenHelper;
    private AssessmentGameHandler gameHandler;
    private SoundPlayer soundPlayer;
    private RecorderHelper recorderHelper;
    private UIHelper uiHelper;
    private LinearLayout bottomLayout;
    private ImageView closeButton;
    /**
     * Set in onStop and cleared in onResume and resumeLevel; while it is true,
     * updateButtonVisibility and updateGuideText return at once and the result-sound callback
     * skips its refresh.
     */
    private boolean screenStopped = false;
    /**
     * assessmentDir is the per-assessment folder, ending in a slash, that holds the downloaded
     * sentence files and the relative audio and image paths; recordingsDir is where each
     * sentence's take is copied.
     */
    private String assessmentDir, recordingsDir;
    private Game game;
    private List<AssessmentSentence> sentences;
    private List<ImageView> progressIcons;
    /**
     * Scored takes for the current sentence, reset per sentence: zero shows the record button and
     * the guide text, and above zero shows playback plus the retry/submit row.
     */
    private int recordingCount = 0;
    /**
     * Incorrect results for the current sentence, reset per sentence; onStreamFinished keeps
     * submit hidden after an incorrect result until this reaches 3.
     */
    private int incorrectCount = 0;
    private boolean isV2 = false;

    @Override
    public String getScreenIdentifier() {
        return "Elsa Assessment Game Screen";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag must be known before setContentView because it picks the layout; setupViews
        // looks up bg_image only when it is false.
        isV2 = AssessmentGameHandler.isV2GameScreen();
        setContentView(isV2 ? R.layout.activity_game_assessment_screen_v2 : R.layout.activity_game_assessment_screen);

        Preference prefs = GlobalContext.get(GlobalContext.PREFS);

        if (prefs != null) {
            prefs.updateLastPlayedGameType(GameType.ASSESSMENT.getGameType());
        }

        //Get the lesson data and content.
        String lessonDataStr = GlobalContext.get(GlobalContext.LESSON_DATA_HOLDER);

        // Null or empty data becomes "", which Gson parses to null, so the check below treats it
        // as missing assessment data.
        if (StringUtils.isNullOrEmpty(lessonDataStr)) {
            lessonDataStr = "";
        }

        assessment = GsonFactory.get().fromJson(lessonDataStr, Assessment.class);

        //Check if we have proper assessment sentences to start the assessment game
        if ((assessment == null) || (assessment.getSentences() == null)) {
            //Log an event as to why we are not starting the game
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                // The reason is logged before the toast and finish, and the return skips
                // setupViews, so no helpers or views are built for this screen.
                Map<String, String> params = new HashMap<>();
                params.put("Reason", "Assessment Lesson Data Not Available");
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.LESSON_START_FAILED, params);
            }

            AlertUtils.showToast(getString(R.string.assessment_game_create_failed));
            finish();
            return;
        }

        sentences = assessment.getSentences();
        // For assessment id a1 this gives the assessment directory followed by "/a1/"; the
        // recordings folder path is built under it and kept as an absolute path.
        assessmentDir = FileUtils.getAssessmentDirectory() + "/" + assessment.getAssessmentId() + "/";
        recordingsDir = FileUtils.getDirectoryFile(assessmentDir + "/recordings", true).getAbsolutePath();

        View rootView = findViewById(android.R.id.content);
        setupViews(rootView);

        // Starts fetching the files for all sentences up front; showNextExercise also requests the
        // file of each sentence as it is shown.
        gameHandler.downloadSentenceFiles(sentences, assessmentDir, isV2);

        //Check permissions and resume
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The prompt is shown 200 ms after creation, and both outcomes call onResume, so
                // the controls and the screen helper are refreshed whether or not the permissions
                // were granted.
                showAllRecordingPermissions(new PermissionsListener() {
                    @Override
                    public void onPermissionsGranted() {
                        onResume();
                    }

                    @Override
                    public void onPermissionsRejected() {
                        onResume();
                    }
                });
            }
        }, 200);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly; it goes through the same confirmation as the
        // close button.
        showQuitDialog();
    }

    /**
     * Objects are built in dependency order: game, then gameHandler, then summaryTracker, then
     * screenHelper, then the views. The final showNextExercise call needs all of them, as well as
     * progressIcons, to be assigned first.
     */
    private void setupViews(View view) {
        //Create a game object
        game = new Game(LessonModule.ASSESSMENT.getModule(), assessment.getAssessmentId(), "", 0,
                GameType.ASSESSMENT, QuestionType.ASSESSMENT, "", null, 0, 0, "");

        soundPlayer = new SoundPlayer(this);
        recorderHelper = new RecorderHelper();
        uiHelper = new SearchScreenUIHelper(this, view);

        //Where the game was started from
        boolean isFromD0Initiative = getIntent().getBooleanExtra("is.from.d0.initiative", false);
        boolean isFromPlanet = getIntent().getBooleanExtra("is.from.planet", false);
        boolean isFromExplore = getIntent().getBooleanExtra("is.from.explore", false);
        boolean isFromCoach = getIntent().getBooleanExtra("is.from.coach", false);
        String recommendedBy = getIntent().getStringExtra("recommended.by");

        // The entry-point flags come from the launching intent and default to false, and
        // recommendedBy is null when the extra is absent; they are passed to both the handler and
        // the tracker.
        gameHandler = new AssessmentGameHandler(this, game, assessment.getAssessmentId(),
                assessment.getSkills(), isFromD0Initiative, isFromPlanet, isFromExplore, isFromCoach, recommendedBy);
        summaryTracker = new GameSummaryTracker(game, gameHandler);
        summaryTracker.updateRecommendedBy(recommendedBy);

        screenHelper = new GameScreenHelper(this, summaryTracker, soundPlayer, recorderHelper, uiHelper);

        if (!isV2) {
            bgImage = (Crossfader) view.findViewById(R.id.bg_image);
            bgImage.setErrorImageId(R.drawable.item_1_bg);
        }

        //Play progress
        playProgress = (ProgressBar) view.findViewById(R.id.play_progress);

        //Play user recording button.
        playButton = (ImageView) view.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //If the user is recording or a sound is playing, do nothing
                if (recorderHelper.isRecording() || soundPlayer.isPlaying()) {
                    return;
                }

                // Playback uses the shared practice-speech path, the same path that
                // onStreamFinished copies from, so it plays the latest take rather than the
                // per-sentence copy.
                File userPracticeSpeechFile = new File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH);

                if (userPracticeSpeechFile.exists()) {
                    //Track play button press.
                    summaryTracker.onUserPlaybackButtonPress();

                    soundPlayer.playSound(userPracticeSpeechFile, new SoundPlayer.SoundPlayerCallback() {
                        @Override
                        public void onStart() {
                            // Player callbacks can arrive after the activity has closed, so the
                            // view updates are skipped in that case.
                            if (isActivityClosed()) {
                                return;
                            }

                            updateButtonVisibility();
                            // The bar's maximum is the clip's total duration, so the
                            // current-duration values from onUpdate fill it in proportion.
                            playProgress.setMax(soundPlayer.getTotalDuration());
                            playProgress.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onUpdate() {
                            playProgress.setProgress(soundPlayer.getCurrentDuration());
                        }

                        @Override
                        public void onFinished() {
                            if (isActivityClosed()) {
                                return;
                            }

                            // The bar is set to full on finish because the last onUpdate may have
                            // reported less than the total.
                            playProgress.setProgress(soundPlayer.getTotalDuration());
                            updateButtonVisibility();
                        }
                    });
                } else {
                    AlertUtils.showShortToast(getString(R.string.no_voice_recorded));
                }
            }
        });

        //Record button.
        recordButton = (RecordButton) view.findViewById(R.id.record_button);
        int buttonImage = isV2 ? R.drawable.assessment_v2_mic_selector : R.drawable.mic_white_selector;
        recordButton.setImageResId(buttonImage);
        if (isV2) {
            recordButton.setIntonationGameMode();
            recordButton.setAssessmentGameMode();
        }
        recordButton.setRecorderWavColor(isV2 ? R.color.assessment_v2_record_button_wave_color : R.color.white);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String sentence = getExercise().getSentence();

                //If user clicked on "RECORD" button.
                if (!recorderHelper.isRecording()) {
                    hideGuideAndPlayButton();
                    // Obtains a stream id for the sentence text and then starts recording; the
                    // stop branch below ignores taps while the recorder is checking or has only
                    // just started.
                    screenHelper.getStreamIdAndStartRecording(sentence);
                } else {
                    //If recorder status is not "checking"
                    if (!recorderHelper.isRecorderChecking() && !recorderHelper.isRecordingJustStarted()) {
                        //User stopped recording.
                        screenHelper.onUserStoppedRecording(sentence);
                        // Stays disabled until updateButtonVisibility re-enables it (when no sound
                        // is playing), so a second tap cannot stop the same take again while its
                        // result is pending.
                        recordButton.setEnabled(false);
                    }
                }
            }
        });

        //Sentence view.
        sentenceView = (TextView) view.findViewById(R.id.sentence);
        sentenceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Re record, submit buttons
        bottomLayout = (LinearLayout) view.findViewById(R.id.bottom_layout);
        submitButton = view.findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any playing take is cut off before moving on; if the last sentence was on
                // screen, showNextExercise ends the game instead.
                if (soundPlayer.isPlaying()) {
                    soundPlayer.onStop();
                }
                showNextExercise();
            }
        });

        View retryButton = view.findViewById(R.id.record_again);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundPlayer.isPlaying() || recorderHelper.isRecording()) {
                    return;
                }
                //Hide the buttons and show only recording
                bottomLayout.setVisibility(View.GONE);
                // The retry path makes record visible and clicks it in code; because the recorder
                // is idle (checked above), the click takes the start branch of the record
                // listener.
                recordButton.setVisibility(View.VISIBLE);
                recordButton.performClick();
            }
        });

        closeButton = (ImageView) view.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuitDialog();
            }
        });

        infoView = (TextView) view.findViewById(R.id.info_view);

        DotProgressBar dotProgressBar = (DotProgressBar) view.findViewById(R.id.dot_progress_bar);
        dotProgressBar.init(R.color.assessment_detailed_report_text);

        //Setup the steps
        progressIcons = new ArrayList<>();
        LinearLayout progressLayout = (LinearLayout) view.findViewById(R.id.game_progress_layout);
        LayoutInflater inflater = LayoutInflater.from(this);
        int iconImage = isV2 ? R.drawable.round_dot_grey : R.drawable.square_dot_grey;
        // One grey dot per sentence, added in order, so progressIcons index i matches sentence i;
        // the inflated view is not attached, and only the ImageView found in it is added.
        for (int i = 0; i < sentences.size(); i++) {
            View progressIconView = inflater.inflate(R.layout.assessment_progress_icon, (ViewGroup) progressLayout.getParent(), false);
            ImageView icon = (ImageView) progressIconView.findViewById(R.id.progress_icon);
            icon.setImageResource(iconImage);
            progressLayout.addView(icon);
            progressIcons.add(icon);
        }

        //Go to the first exercise.
        showNextExercise();
    }

    /**
     * Recording and playback are stopped before the dialog opens so nothing runs behind it; Yes
     * quits through quitLevel, and No restores the controls through updateButtonVisibility.
     */
    private void showQuitDialog() {
        //Stop recording and playing
        screenHelper.stopRecording(true);
        soundPlayer.onStop();
        AlertUtils.showYesNoDialog(this,
                getResources().getString(R.string.quit_confirmation_title),
                getResources().getString(R.string.quit_confirmation_description),
                new AlertUtils.YesNoCallBack() {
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

    private void hideGuideAndPlayButton() {
        infoView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag has to be cleared before the refresh, because updateButtonVisibility returns
        // early while it is set.
        screenStopped = false;
        updateButtonVisibility();

        //Resume the screen helper.
        if (screenHelper != null) {
            // screenHelper is null when onCreate returned early for missing data, because
            // setupViews never ran.
            screenHelper.onActivityResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //If we've already stopped the screen, then no need to do the following actions again.
        if (screenStopped) {
            return;
        }

        // The flag makes onActivityStop run once per stop, until onResume or resumeLevel clears
        // it.
        screenStopped = true;
        screenHelper.onActivityStop();
    }

    //Next exercise
    private void showNextExercise() {
        // Drawable that marks a sentence as reached; restartLevel sets the dots back to the grey
        // one.
        int nextIconImage = isV2 ? R.drawable.round_dot_green : R.drawable.square_dot_blue;

        // Removes any error banner background that onStreamFinished set for the previous sentence.
        infoView.setBackground(getResources().getDrawable(R.color.transparent));

        // With 3 sentences, the first three calls move currentIndex from -1 to 0, 1 and 2; the
        // fourth call takes the else branch and finishes the game without changing the index.
        if (currentIndex < sentences.size() - 1) {
            currentIndex++;

            //Update background image if its no V2
            if (!isV2) {
                // The background image path is relative to assessmentDir, and the crossfade
                // happens only when that file already exists; otherwise the previous image stays.
                File image = new File(assessmentDir + getExercise().getBgImage());
                if (image.exists()) {
                    Uri uri = Uri.parse("file://" + image.getAbsolutePath());
                    bgImage.crossfade(uri);
                }
            }

            //Highlight the current
            if (progressIcons.get(currentIndex) != null) {
                progressIcons.get(currentIndex).setImageResource(nextIconImage);
            }

            //Question initialization.
            recordingCount = 0;
            incorrectCount = 0;
            sentenceView.setText(this.getExercise().getSentence());
            // At index 0 the tracker is already on its first question; every later sentence
            // advances it before the new question is reported.
            if (currentIndex != 0) {
                summaryTracker.moveToNextQuestion();
            }
            summaryTracker.onNextQuestionShown(getExercise().getSentence());
            // Requests this sentence's file into assessmentDir as it comes on screen.
            gameHandler.downloadSentenceFile(getExercise(), assessmentDir, isV2);
        } else {
            //This is the last question - track the played question and finish the game.
            summaryTracker.trackQuestionPlayedEvent();
            // Past the last sentence, the tracker logs the played question first and then the
            // handler finishes the game.
            gameHandler.onGameFinished();
        }

        //Update buttons visibility
        updateButtonVisibility();
    }

    //Method to update game guide place depending on recorder status, sound player status etc.
    private void updateGuideText() {
        // While stopped, updateGuideText leaves the guide untouched.
        if (screenStopped) {
            return;
        }

        boolean isRecording = recorderHelper.isRecording();

        //infoLayout visibility.
        infoView.setVisibility(isRecording ? View.GONE : View.VISIBLE);

        // The guide text is set only before the first take; after that, infoView keeps the correct
        // or incorrect message written in onStreamFinished.
        if (recordingCount == 0) {
            //Set text as game guide
            infoView.setText(getString(R.string.assessment_game_guide));
        }

        if (!isRecording) {
            // The dot progress is hidden whenever no recording is running.
            uiHelper.hideDotProgress();
        }
    }

    private AssessmentSentence getExercise() {
        // Returns null before the first sentence is shown. getDefaultStressMarkers and
        // getPauseReference check for that, while currentTranscript, onStreamFinished and
        // quitLevel call through it directly and need a sentence on screen.
        return (currentIndex == -1) ? null : sentences.get(currentIndex);
    }

    /* AssessmentGameInterface Methods */

    @Override
    public void onStreamFailed(boolean b) {
    }

    @Override
    public void onStartShowingDotProgress() {

    }

    @Override
    public int currentExerciseIndex() {
        return currentIndex;
    }

    @Override
    public Game currentGame() {
        return game;
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        return getExercise().getTranscriptArpabet();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public List<Phoneme> getDefaultPhonemes() {
        // No default phonemes are supplied; the sentence's phonemes are used in onStreamFinished
        // instead.
        return null;
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        return (getExercise() == null) ? null : getExercise().getStressMarkers();
    }

    @Override
    public int getExerciseId() {
        // Always 0, so onStreamFinished also passes the exercise index to tell sentences apart in
        // the result entries.
        return 0;
    }

    @Override
    public Map<String, String> getPauseReference() {
        return (getExercise() == null) ? null : getExercise().getPauseReference();
    }

    @Override
    public String getRefAudioUrl() {
        // No reference audio URL is given; the reference audio path is built locally in
        // onStreamFinished.
        return null;
    }

    @Override
    public boolean isScreenStopped() {
        return screenStopped;
    }

    @Override
    public void onStreamFinished(SpeechRecorderResult recorderResult) {
        // Only incorrect scores raise incorrectCount, and the submit and info updates below depend
        // on this result.
        boolean isIncorrect = StreamScoreType.isIncorrect(recorderResult.getStreamScoreType());

        if (isIncorrect) {
            incorrectCount++;
        }

        // After an incorrect result, submit stays hidden until the third one. For example,
        // incorrect results 1 and 2 hide it, and the third shows it; a correct result shows it at
        // once.
        submitButton.setVisibility(isIncorrect && incorrectCount < 3 ? View.INVISIBLE : View.VISIBLE);
        infoView.setText(isIncorrect ? getString(R.string.assessment_stream_info_incorrect) : getString(R.string.assessment_stream_correct_notice));

        // Non-V2 shows an incorrect result as white text on an error banner and a correct one in
        // report colour on a transparent background; V2 changes only the text.
        if (!isV2) {
            infoView.setTextColor(getResources().getColor(isIncorrect ? R.color.white : R.color.assessment_detailed_report_text));
            infoView.setBackground(getResources().getDrawable(isIncorrect ? R.drawable.error_message_banner : R.color.transparent));
        }

        AssessmentSentence sentence = getExercise();
        String sentenceString = sentence.getSentence();
        GenericContent genericContent = new GenericContent(sentenceString, sentence.getStressMarkers(), sentence.getPhonemes());
        // Scores are computed from the sentence text, its stress markers and its phonemes against
        // the recorder result, using the game type.
        GameScoreCalculator gameScoreCalculator = new GameScoreCalculator(genericContent, game.getGameType(), recorderResult);

        //Copy the recording to a file in the assessment directory (keep audios separated by exercise index)
        String exercisePath = recordingsDir + "/exercise_" + currentIndex + ".wav";
        // The file name depends only on the index, so every take of one sentence targets the same
        // exercise_<index>.wav path.
        FileUtils.copyAudioFile(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH, exercisePath);

        String streamId = screenHelper.getStreamId(sentenceString);
        int assessmentExerciseId = getExerciseId();
        int currentExerciseIndex = currentExerciseIndex();

        //Make paths relative to the assessment folder (so that the path doesn't include the absolute location on the phone)
        String refAudio = assessmentDir + getExercise().getAudioPath();
        // Removing the assessment-directory prefix makes both paths relative; for example,
        // D/a1/ref.wav becomes a1/ref.wav when D is that directory.
        String assessmentDirString = FileUtils.getAssessmentDirectory().getAbsolutePath() + "/";

        refAudio = refAudio.replace(assessmentDirString, "");
        exercisePath = exercisePath.replace(assessmentDirString, "");

        //Add the result to the list of Assessment results.
        gameHandler.updateResultEntry(streamId, assessmentExerciseId, currentExerciseIndex,
                sentenceString, gameScoreCalculator, refAudio, exercisePath,
                recorderResult.getPhonemes(), gameScoreCalculator.getResultPhonemes(), gameScoreCalculator.getNsPercentage(),
                gameScoreCalculator.getNsCount(), gameScoreCalculator.getWssPercentage(), gameScoreCalculator.getWssCount(),
                gameScoreCalculator.getWssTargetPercentage(), gameScoreCalculator.getWssTargetCount(),
                gameScoreCalculator.getSisPercentage(), gameScoreCalculator.getSisCount(),
                gameScoreCalculator.getFlsPercentage(), gameScoreCalculator.getMaxScore());

        //Increase recordingCount by 1.
        recordingCount++;

        // The sound is chosen by the result. recordingCount was raised just above, so from here on
        // updateButtonVisibility hides record and shows playback and the retry/submit row; record
        // also stays disabled while the sound plays.
        int soundId = isIncorrect ? R.raw.incorrect_answer : R.raw.correct_answer;

        //Play the result sound.
        soundPlayer.playSound(soundId, SoundPlayer.SoundType.SYSTEM_SOUND,
                new SoundPlayer.SoundPlayerCallback() {
                    @Override
                    public void onStart() {
                        updateButtonVisibility();
                    }

                    @Override
                    public void onUpdate() {

                    }

                    @Override
                    public void onFinished() {
                        // If the screen stopped during the sound, the controls are left as they
                        // are until onResume refreshes them.
                        if (screenStopped) {
                            return;
                        }

                        updateButtonVisibility();
                    }
                });
        // Refreshes the controls immediately, without waiting for the player's onStart.
        updateButtonVisibility();

        // The tracker gets the stream's init info, the scores, a localized correct or incorrect
        // status and the average upload speed for this take.
        summaryTracker.onStreamFinished(screenHelper.getStreamInitInfo(sentenceString), sentenceString,
                gameScoreCalculator, recorderResult, getString(isIncorrect ? R.string.assessment_status_incorrect : R.string.assessment_status_correct),
                screenHelper.getAverageUploadSpeed());
    }

    @Override
    public boolean onTimeOut(boolean b) {
        return false;
    }

    /**
     * Logs the sentence being abandoned and closes the screen, so a sentence must be on screen.
     */
    @Override
    public void quitLevel() {
        //Log which exercise was abandoned.
        summaryTracker.onQuitLevel(getExercise().getSentence());
        finish();

    }

    @Override
    public void restartLevel() {
        // The handler and tracker reset their state before the screen rewinds.
        gameHandler.onRestartButtonPress();
        summaryTracker.onRestartButtonPress();
        //Go to the very first level
        int greyIconImage = isV2 ? R.drawable.round_dot_grey : R.drawable.square_dot_grey;
        for (ImageView icon : progressIcons) {
            icon.setImageResource(greyIconImage);
        }
        // Back to -1 so that showNextExercise reopens sentence 0; at index 0 it does not call
        // moveToNextQuestion.
        currentIndex = -1;
        showNextExercise();
    }

    @Override
    public void resumeLevel() {
        // Clears the stop flag that would otherwise block updateButtonVisibility.
        screenStopped = false;
        updateButtonVisibility();
    }

    /* (End) AssessmentGameInterface Methods */

    //Method to update visibility of the buttons - play recording, record, next etc. depending on the status.
    @Override
    public void updateButtonVisibility() {
        // Nothing changes while stopped; onResume and resumeLevel refresh the controls once the
        // flag is cleared.
        if (screenStopped) {
            return;
        }

        updateGuideText();

        // A recorder that is still checking counts as recording here, so the mic keeps its
        // recording image and the other controls stay hidden.
        boolean isRecording = recorderHelper.isRecording() || recorderHelper.isRecorderChecking();
        boolean isPlaying = soundPlayer.isPlaying();

        int micImage = isRecording ? (isV2 ? R.drawable.assessment_v2_mic_recording_selector : R.drawable.mic_white_recording_selector)
                : (isV2 ? R.drawable.assessment_v2_mic_selector : R.drawable.mic_white_selector);

        recordButton.setImageRes(micImage);
        // Record is disabled while any sound plays, including the result sound and the user's own
        // take.
        recordButton.setEnabled(!isPlaying);
        // Idle after one take gives: record GONE, play VISIBLE, bottom row VISIBLE; before any
        // take, record is VISIBLE and the other two are GONE.
        recordButton.setVisibility((isRecording || recordingCount == 0) ? View.VISIBLE : View.GONE);
        // Always hidden here; the playback onStart shows it again after calling this method.
        playProgress.setVisibility(View.GONE);
        playButton.setVisibility((!isRecording && (recordingCount > 0)) ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility((!isRecording && recordingCount > 0) ? View.VISIBLE : View.GONE);
    }

}
