/*
 * Runs a conversation exercise in one of two flows, picked by an intent flag. The listening flow
 * plays each question clip and then its answer clip, chaining pairs through audio callbacks. The
 * speaking flow plays the question, starts the recorder automatically, then scores the speech
 * result that comes back and colors the answer. The helpers built in initViews handle recording
 * and streaming and call back into onStreamFinished and onTimeOut. Shared fields such as
 * currentQuestionIndex, screenStopped, feedbackShowing and scoreCalculator decide what each
 * delayed Handler task or audio callback may still do, so most of those tasks check screenStopped
 * first.
 */
package us.brinonex.elsa.screens.game.conversation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.MapUtility;
import us.brinonex.elsa.api.content.server.model.Challenge.Description;
import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.content.server.model.SpeakingContent;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.fonts.FiraSansRegularTextView;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.HandPointerTracker;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.PopUpHandler;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.curriculum.helper.ImageHelper;
import us.brinonex.elsa.screens.game.helper.ConvoUIHelper;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.server.handler.StreamInitInfo;
import us.brinonex.elsa.screens.handpointer.GuidelineController;
import us.brinonex.elsa.screens.handpointer.TranslationType;
import us.brinonex.elsa.screens.helper.LessonArtFetcher;
import us.brinonex.elsa.screens.widget.FirasansToggleButton;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.sound.MusicHolder;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.tutorial.GameTutorialTracker;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DotProgressBar;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Conversation game!
 */
public class ConversationGameScreen extends GameBaseActivity implements GameInterface {

    /**
     * Computed once when the class loads. Each attempt on a question is copied here under the name
     * pair_<index>.wav, so every attempt on question 2 goes to the same .../pair_2.wav. The ear
     * button plays that file back.
     */
    private static final String recorderDirectory = FileUtils.getConversationRecorderDirectory().getAbsolutePath();

    //Skip button + skip button layout + blue background + hand icon.
    private ImageView skipButton;
    private LinearLayout skipButtonLayout;
    private ImageView skipBlueBackground;
    private ImageView skipHand;

    private ImageView menuBar;
    private ImageView questionerIcon;

    //Text at the top of the mic that describes how you've performed.
    private TextView rankingResultView;

    //Upper layouts which display the question and the answer respectively.
    private LinearLayout questionLayout;
    private LinearLayout answerLayout;

    private TextView translationButtonTitle;

    //Layout which contains the hidden translation.
    private RelativeLayout contentLayout;

    //Handle view to show the translation contents.
    private ImageView handleView;

    //Content of translation
    private TextView translationView;

    //Star icons.
    private ImageView starsTop;
    private ImageView starsBottom;

    //Hint layout in the bottom.
    private LinearLayout hintLayout;

    //Bottom navigation layout.
    private RelativeLayout bottomNavLayout;

    //Hint for the user.
    private TextView hintTextView;
    private ImageView playHintButton;

    private ImageView favIcon;
    private ImageView playQuestionButton;

    //Question and answer text displayed.
    private TextView questionView;
    private TextView answerView;
    private FiraSansRegularTextView advancedAnswerView;

    //Button by the answer which allows you to play native speaker's answer.
    private ImageView playAnswerButton;

    private View stopAudioView;
    private String questionImageUrl;

    //Handler member variables
    private HandPointerTracker handPointerTracker;
    /**
     * Fetched in onCreate. Changes to handPointerTracker are written back through this object.
     */
    private Preference preferences;

    //Variables to handle the scoring feature.
    private SpeechRecorderResult speechResult;
    /**
     * Stays null until a stream result or a user timeout arrives for the current question. It is
     * cleared when recording starts and when a question loads. Many view updates check it for null
     * to choose between result colors and the plain underlined sentence.
     */
    private GameScoreCalculator scoreCalculator;
    /**
     * Set to INCORRECT each time a question loads, then replaced by the calculator's verdict after
     * each attempt.
     */
    private ScoreType scoreType;
    private LessonArtFetcher lessonArtFetcher;
    private GameScreenHelper gameScreenHelper;
    private GameTutorialTracker tutorialTracker;
    private PopUpHandler popUpHandler;
    private ConvoUIHelper convoUiHelper;

    //Progress bar that shows the questions' progress.
    private RoundCornerProgressBar roundProgressBar;
    private RecordButton recordButton;
    private ImageView playButton;

    //List of active popups.
    private final List<PopupWindow> activePopups = new ArrayList<>();

    //Number of recordings that timed out without a result.
    private int timeoutCount = 0;

    //Number of times used attempted to speak.
    private int attemptCount = 0;

    //Number of attempts that were not scored correct.
    private int failedCount = 0;

    //Flag to check if the screen has been stopped.
    private boolean screenStopped = false;

    //Flag to see if the feedback is being shown.
    private boolean feedbackShowing = false;

    //Prevents pressing of buttons in the middle of loading a question/preparing for response.
    private boolean questionPending = false;

    //Set once the user's answer has been scored correct.
    private boolean alreadyGreen = false;

    //Whether the regular (instead of the advanced) feedback mode is shown.
    private boolean regularFeedbackMode = true;

    //Flag to show if translation is visible.
    private boolean translationVisible = false;

    /**
     * Update the ranking feedback shown in the game screen.
     */
    private void updateRankingResult() {
        // If either value is missing, no attempt has been scored yet, so there is no verdict to
        // show.
        if (scoreType == null || scoreCalculator == null) {
            return;
        }
        String percentageText = getNativePercentageText();
        // Regular mode shows the calculator's main verdict; advanced mode shows the user stream
        // score type, which can differ from it.
        ScoreType scoreTypeToShow = regularFeedbackMode ? scoreType : scoreCalculator.getStreamScoreTypeUser();

        if (scoreTypeToShow == null) {
            return;
        }

        //Show the ranking result unless an error notice is shown.
        rankingResultView.setVisibility(scoreCalculator.isShowErrorNotice() ? View.INVISIBLE : View.VISIBLE);

        // set visibility false if score type is correct or regular feedback is disabled.
        hintLayout.setVisibility(scoreCalculator.isShowErrorNotice() || scoreTypeToShow == ScoreType.CORRECT ||
                !regularFeedbackMode ? View.INVISIBLE : View.VISIBLE);
        // Any score type other than these three leaves the text and color from the previous call
        // unchanged.
        switch (scoreTypeToShow) {
            case CORRECT:
                // In regular mode a correct score shows the localized "excellent" text; in
                // advanced mode it shows the percentage text, for example 87 for a score of 87.9.
                // Either way the text is dark green.
                rankingResultView.setText(regularFeedbackMode ? getString(R.string.excellent) : percentageText);
                rankingResultView.setTextColor(getResources().getColor(R.color.darker_green));
                break;
            case INCORRECT:
                rankingResultView.setText(regularFeedbackMode ? getString(R.string.not_quite) : percentageText);
                rankingResultView.setTextColor(getResources().getColor(R.color.red));
                break;
            case ALMOST_CORRECT:
                rankingResultView.setText(regularFeedbackMode ? getString(R.string.almost_there) : percentageText);
                rankingResultView.setTextColor(getResources().getColor(R.color.color_speak_almost_dark));
                break;
        }
    }

    /**
     * Recomputes the hint from failedCount and the current calculator and passes the info text to
     * the UI helper. It does nothing once the screen has stopped.
     */
    private void refreshFeedbackViews() {
        if (screenStopped) {
            return;
        }

        boolean isPlaying = player.isPlaying();

        // feedbackInfo is also read by playHintAudio and notifyHintShown, so it is refreshed here
        // before either of them uses it.
        feedbackInfo = getFeedbackInfo(failedCount, scoreCalculator, playHintButton, hintTextView);
        // The info text is blank when there is no active question, that is at index -1 or while
        // the last question shows. After a correct score it shows the already-green message in
        // place of the hint.
        convoUiHelper.updateInfoViews(feedbackShowing, isRecording(), isPlaying,
                attemptCount, currentQuestionIndex, hasActiveQuestion() ? alreadyGreen ? "Hey you are already green, you can move on now!" : feedbackInfo.getFeedback() : "");

        hintTextView.setText(feedbackInfo.getFeedback());
        // attemptCount starts at 0 and loadNextQuestion sets it to 1, so the hint is hidden only
        // before the first question loads.
        hintTextView.setVisibility(attemptCount == 0 ? View.INVISIBLE : View.VISIBLE);

        // The hint play button appears only when the hint is visible, has text and has an audio
        // file that exists on disk.
        if (hintTextView.getVisibility() != View.INVISIBLE && !StringUtils.isNullOrEmpty(feedbackInfo.getFeedback())
                && !StringUtils.isNullOrEmpty(feedbackInfo.getFeedbackAudioFilePath())
                && FileUtils.isFileExists(feedbackInfo.getFeedbackAudioFilePath())) {
            playHintButton.setVisibility(View.VISIBLE);
        } else {
            playHintButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Chooses the speaker picture for the question. When the lesson art fetcher returns a URL, the
     * picture is loaded from it with a disabled-chat placeholder. Otherwise, including when there
     * is no question and the icon id is empty, the bundled coach image is shown.
     */
    private void loadQuestionIcon() {
        String iconId = getQuestion() != null ? getQuestion().getIconId() : "";
        questionImageUrl = lessonArtFetcher.getUrlFromCharId(iconId);
        if (!StringUtils.isNullOrEmpty(questionImageUrl)) {
            ViewUtils.setGlideImage(this, questionerIcon, Uri.parse(questionImageUrl), R.drawable.convo_chat_netral_icon_disabled);
        } else {
            questionerIcon.setImageResource(R.drawable.coach);
        }
    }

    /**
     * Returns early when the global context has no analytics tracker registered.
     */
    private void updateAnalyticsUserProperties() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker == null) {
            return;
        }

        Map<String, String> userPropertiesMap = new HashMap<>();
        analyticsTracker.updateUserProperties(userPropertiesMap);
    }

    /**
     * Asks MapUtility which description language suits this context, then reads that translation
     * from the content. If either the language or the translation is missing, the result is "".
     */
    private String getLocalizedDescription(Map<String, String> descriptionMap) {
        String description = "";
        String lang = MapUtility.getDescriptionLanguage(descriptionMap, this);
        if (!StringUtils.isNullOrEmpty(lang)) {
            description = getContent().getDescriptionI18n(lang, false);
        }

        return StringUtils.isNullOrEmpty(description) ? "" : description;
    }

    /**
     * Looks up every view, attaches its listener and builds the helpers in dependency order, then
     * starts the first turn. It has to run after setContentView, because it looks up views by id.
     */
    private void initViews(final View view) {
        tutorialTracker = new GameTutorialTracker();
        popUpHandler = new PopUpHandler(this);
        convoUiHelper = new ConvoUIHelper(this, this, view, tutorialTracker, false);
        // The game helper takes the player, the recorder helper and the UI helper created just
        // above, so convoUiHelper must already exist here.
        gameScreenHelper = new GameScreenHelper(this, summaryTracker, player, recorderHelper, convoUiHelper);
        FirebaseRemoteConfig firebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);

        //Enable the feedback mode change functionality using a toggle button.
        if (firebaseRemoteConfig != null) {
            firebaseRemoteConfig.getBoolean("flag_limit_red");
            summaryTracker.switchFeedbackMode(regularFeedbackMode);
            FirasansToggleButton toggleMode = findViewById(R.id.toggle_mode);
            toggleMode.setVisibility(View.VISIBLE);
            toggleMode.setOnStateChangeListener(new FirasansToggleButton.OnStateChangeListener() {
                @Override
                public void onStateChanged(boolean isRegularFeedbackMode) {
                    // Switching modes swaps which answer view is visible. It then recolors that
                    // view from the existing result, or falls back to the plain sentence, and
                    // refreshes the verdict. It also records that the switch-mode pointer was seen
                    // and hides the skip guide.
                    regularFeedbackMode = isRegularFeedbackMode;

                    summaryTracker.switchFeedbackMode(regularFeedbackMode);
                    refreshFeedbackViews();
                    answerView.setVisibility(isRegularFeedbackMode ? View.VISIBLE : View.GONE);
                    advancedAnswerView.setVisibility(isRegularFeedbackMode ? View.GONE : View.VISIBLE);

                    // The hint row is shown only in regular mode and only after an attempt has
                    // been scored.
                    hintLayout.setVisibility(isRegularFeedbackMode && scoreCalculator != null ? View.VISIBLE : View.INVISIBLE);
                    if (scoreCalculator != null) {
                        applyResultHighlights(scoreCalculator.getResultPhonemes());
                    } else {
                        resetSentenceText();
                    }
                    updateRankingResult();
                    //Handler - Record that pointer to switch power button has been shown.
                    handPointerTracker.setPointerSwitchModeShown(true);
                    preferences.updateHandPointerTracker(handPointerTracker);

                    hideSkipButton();

                    //Notify modal to helper that the hint has been shown.
                    notifyHintShown();
                }
            });
        }

        //Update the analytics user properties.
        updateAnalyticsUserProperties();

        // Stop button
        stopAudioView = findViewById(R.id.stop_audio);
        // Stops any playing clip, hides this stop control and recomputes which buttons are
        // enabled.
        stopAudioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player.isPlaying()) {
                    player.onStop();
                }
                stopAudioView.setVisibility(View.GONE);
                updateButtonVisibility();
            }
        });

        questionerIcon = findViewById(R.id.questioner_icon);

        // Creates the dot that shows up when the recorder is checking
        DotProgressBar dotProgressBar = findViewById(R.id.dot_progress_bar);
        dotProgressBar.init(R.color.black);

        totalScoreView = view.findViewById(R.id.total_score_view);

        bottomNavLayout = view.findViewById(R.id.bottom_nav_layout);

        //Hint layout, hint play button and hint text view.
        hintLayout = view.findViewById(R.id.layout_hint);
        playHintButton = view.findViewById(R.id.play_hint);
        playHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playHintAudio();
            }
        });
        hintTextView = view.findViewById(R.id.tv_hint);
        hintTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playHintButton.getVisibility() == View.VISIBLE) {
                    playHintAudio();
                }
            }
        });

        starsTop = view.findViewById(R.id.stars_top);
        starsBottom = view.findViewById(R.id.stars_bottom);

        questionLayout = view.findViewById(R.id.question_layout);
        answerLayout = view.findViewById(R.id.answer_layout);

        favIcon = view.findViewById(R.id.fav_icon);

        playQuestionButton = view.findViewById(R.id.play_question);
        playQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaying the question is allowed only once the bottom navigation is visible,
                // which happens after the question clip ends. If audio or recording is active,
                // playAudioDelayed stops it instead of replaying.
                if (bottomNavLayout.getVisibility() == View.VISIBLE) {
                    playAudioDelayed(getQuestionAudioPath());
                }
            }
        });
        questionView = view.findViewById(R.id.question);
        questionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playQuestionButton.performClick();
            }
        });

        LinearLayout ear_layout = findViewById(R.id.ear_layout);
        playButton = view.findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored while recording or playing, so the user's clip never overlaps another
                // sound.
                if (recorderHelper.isRecording() || player.isPlaying()) {
                    return;
                }

                dismissHintPopups();

                // Reads the same pair_<index>.wav that onStreamFinished and onTimeOut write for
                // this question. If the file is missing, a toast is shown instead.
                File audioFile = new File(recorderDirectory + "/pair_" + currentQuestionIndex + ".wav");
                if (audioFile.exists()) {
                    summaryTracker.onUserPlaybackButtonPress();
                    player.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                        @Override
                        public void onStart() {
                            // The callback can arrive after onStop; returning here leaves the
                            // views untouched.
                            if (screenStopped) {
                                return;
                            }

                            stopAudioView.setVisibility(View.VISIBLE);
                            updateButtonVisibility();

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

                            stopAudioView.setVisibility(View.GONE);
                            updateButtonVisibility();

                            // After the user's clip ends, the result colors and verdict are
                            // restored if a score exists; otherwise the plain underlined sentence
                            // is restored.
                            if (scoreCalculator != null) {
                                applyResultHighlights(scoreCalculator.getResultPhonemes());
                                updateRankingResult();
                            } else {
                                resetSentenceText();
                            }
                        }
                    });
                } else {
                    AlertUtils.showShortToast("No voice recorded");
                }
            }
        });

        rankingResultView = findViewById(R.id.tv_ranking_result);

        answerView = view.findViewById(R.id.answer);
        answerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playAnswerButton.performClick();
            }
        });

        advancedAnswerView = view.findViewById(R.id.answer_advanced);
        // Converts the touch point into a character offset in the sentence and asks the helper to
        // show feedback for the word at that offset. Returning false leaves the touch unconsumed.
        advancedAnswerView.setOnTouchListener((View v, MotionEvent event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //Get where on the text the user has touched and get the index.
                int index = advancedAnswerView.getOffsetForPosition(event.getX(),
                        event.getY());

                //Show the popup.
                gameScreenHelper.showWordFeedbackDialog(index, speechResult, scoreCalculator,
                        getContent().getSentence(), getAudioPath(), "");
            }
            return false;
        }

        );
        // Only one answer view is visible at a time: the regular view in regular mode, the
        // advanced view otherwise.
        answerView.setVisibility(regularFeedbackMode ? View.VISIBLE : View.GONE);
        advancedAnswerView.setVisibility(regularFeedbackMode ? View.GONE : View.VISIBLE);

        playAnswerButton = view.findViewById(R.id.play_answer);
        playAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playNativeSpeaker();
            }
        });

        //Game round progress bar.
        roundProgressBar = findViewById(R.id.game_progress_bar);
        roundProgressBar.setVisibility(View.INVISIBLE);
        // For onboarding games the bar's maximum is three less than the exercise count, for
        // example 3 when there are 6 exercises.
        roundProgressBar.setMax(isOnBoardingGame() ? getExercises().size() - 3 : getExercises().size());

        //Menu bar.
        menuBar = view.findViewById(R.id.menu_bar);
        changeCloseIconToBackArrow(menuBar);
        // Hidden for onboarding games, where the back press leaves directly without a confirmation
        // dialog.
        menuBar.setVisibility(!isOnBoardingGame() ? View.VISIBLE : View.GONE);
        menuBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmQuitLevel();
            }
        });

        recordButton = view.findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecording();
            }

        });
        // A long press toggles recording the same way a tap does, and returning true consumes the
        // event so no extra click follows.
        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleRecording();
                return true;
            }
        });

        //Skip button + Skip button layout.
        skipBlueBackground = view.findViewById(R.id.skip_button_blue_background);
        skipHand = view.findViewById(R.id.skip_button_hand);
        skipButton = view.findViewById(R.id.skip_button);
        skipButtonLayout = view.findViewById(R.id.skip_button_layout);
        // Marks the skip pointer as seen, which stops animateSkipHandGuide from running again. It
        // closes popups and an open translation panel. A word-bank entry then leaves through its
        // own handler; otherwise the skip is recorded and the game finishes on the last question
        // or moves to the next one.
        skipButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSkipButton();
                handPointerTracker.setPointerSkipConversationGameShown(true);
                preferences.updateHandPointerTracker(handPointerTracker);
                dismissHintPopups();
                if (translationVisible) {
                    toggleTranslation(false);
                }
                if (isFromWordBank()) {
                    onSkipWordBankEntry();
                } else {
                    summaryTracker.onSkipButtonPress();
                    if (isLastQuestionShowing()) {
                        onGameFinished();
                    } else {
                        loadNextQuestion();
                    }
                }
            }
        });

        recordButton.setImageResId(R.drawable.game_mic_selector);
        recordButton.setRecorderWavColor(R.color.mic_recorder_green_wav_color);

        //Slide and translation init.
        translationButtonTitle = view.findViewById(R.id.translation_button_title);
        contentLayout = view.findViewById(R.id.ln_content);
        LinearLayout titleLayout = view.findViewById(R.id.title_layout);
        handleView = view.findViewById(R.id.handle);
        translationView = view.findViewById(R.id.translation);
        // The panel starts hidden; toggleTranslation depends on this flag matching the panel's
        // real state.
        translationVisible = false;
        translationButtonTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                summaryTracker.onTranslationPlayed();
                // Passing true keeps the translation button visible after the panel closes again.
                toggleTranslation(true);
            }
        });
        titleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTranslation(true);
            }
        });

        //Get passed data from the intent when the user clicks the button to play.
        boolean isPlaySelected = getIntent().getBooleanExtra("is.convo.game.play.selected", false);

        // The turn begins whether permissions are granted or rejected; only the tracked event
        // differs between the two cases.
        if (isRecordingPermissionsGranted()) {
            beginTurn(isPlaySelected);
        } else {
            //Show permissions.
            showAllRecordingPermissions(new ScreenBase.PermissionsListener() {
                @Override
                public void onPermissionsGranted() {
                    beginTurn(isPlaySelected);
                    trackPermissionsRequestedEvent("OK", null, null);
                }

                @Override
                public void onPermissionsRejected() {
                    beginTurn(isPlaySelected);

                    trackPermissionsRequestedEvent("Error", isMediaAccessPermissionsGranted(), isMicrophonePermissionGranted());
                }
            });
        }
    }

    /**
     * Enable or disable all children of a layout.
     */
    private void viewToggle(LinearLayout viewToShowOrHide, boolean showOrClose) {
        // Only direct children are enabled or disabled; views nested deeper keep their own state.
        for (int i = 0; i < viewToShowOrHide.getChildCount(); i++) {
            viewToShowOrHide.getChildAt(i).setEnabled(showOrClose);
        }
    }

    /**
     * Plays an audio with a delay.
     *
     * @param audioFileName name of the audio to play.
     */
    private void playAudioDelayed(final String audioFileName) {
        // Works as a toggle: pressing during playback or recording stops the audio and restores
        // the plain sentence instead of replaying.
        if (player.isPlaying() || isRecording()) {
            //Stop audio if it's playing.
            player.onStop();
            updateButtonVisibility();
            resetSentenceText();
        } else {
            // The Handler posts to the calling thread's looper. After 400 ms the clip plays, but
            // only if the screen is still running and the file exists; otherwise nothing happens.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screenStopped) {
                        return;
                    }

                    File file = new File(audioFileName);
                    if (file.exists()) {
                        player.playSound(file, new SoundPlayer.SoundPlayerCallback() {
                            @Override
                            public void onStart() {
                                stopAudioView.setVisibility(View.VISIBLE);
                                updateButtonVisibility();
                            }

                            @Override
                            public void onUpdate() {

                            }

                            @Override
                            public void onFinished() {
                                stopAudioView.setVisibility(View.GONE);
                                updateButtonVisibility();

                                if (scoreCalculator != null) {
                                    applyResultHighlights(scoreCalculator.getResultPhonemes());
                                    updateRankingResult();
                                } else {
                                    resetSentenceText();
                                }
                            }
                        });
                    }
                }
            }, 400);
        }
    }

    /**
     * Waits 500 ms, stops any clip still playing, then plays audioPath. If the file is missing, it
     * shows the question layout and calls onFinished directly, so chains built on this callback
     * still move on to their next step.
     */
    private void playAudioWithCallback(final String audioPath, final SoundPlayer.SoundPlayerCallback soundPlayerCallback) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screenStopped) {
                    return;
                }

                //Stop audio if it's playing.
                if (player.isPlaying()) {
                    player.onStop();
                }

                File audioFile = new File(audioPath);
                if (audioFile.exists()) {
                    player.playSound(audioFile, soundPlayerCallback);
                } else {
                    questionLayout.setVisibility(View.VISIBLE);
                    if (soundPlayerCallback != null) {
                        soundPlayerCallback.onFinished();
                    }
                }
            }
        }, 500);
    }

    private String getQuestionAudioPath() {
        // Joins the base directory, module id, lesson id and the question's relative audio path,
        // for example base + "m1" + "/" + "l2" + "/" + "q.mp3".
        return MODULE_BASE_DIRECTORY + getModuleId() + "/" + getLessonId() + "/" + getQuestion().getAudioPath();
    }

    private void saveResultEntry(List<Phoneme> resultPhonemes, List<Phoneme> fullPhonemes, String userAudioPath,
                                 ScoreType resultScoreType, ScoreType userScoreType, double scorePercentage) {
        // Nothing is saved when no game handler is available.
        ConvoGameHandler gameHandler = getGameHandler();
        if (gameHandler != null) {
            gameHandler.updateResultEntry(getQuestion().getSentence(), getQuestionAudioPath(), getContent().getSentence(),
                    getAnswerAudioPath(), resultPhonemes, fullPhonemes, null, userAudioPath, resultScoreType,
                    userScoreType, scorePercentage, questionImageUrl, 0.0);
        }
    }

    //Colors the regular answer according to the result phonemes when the user has a score.
    private void applyResultHighlights(List<Phoneme> phonemes) {
        // Without a score there is nothing to color; callers fall back to resetSentenceText in
        // that case.
        if (scoreCalculator == null) {
            return;
        }

        if (regularFeedbackMode) {
            highlightPhonemes(phonemes);
        } else {
            // Advanced mode ignores the phonemes argument and recolors from the calculator's full
            // phoneme list.
            applyAdvancedHighlights(false);
        }
    }

    /**
     * True starts the speaking flow through startUserTurn; false starts the listening flow through
     * showFeedbackThenAdvance.
     */
    private void beginTurn(boolean isPlaySelected) {
        if (isPlaySelected) {
            startUserTurn();
        } else {
            showFeedbackThenAdvance();
        }
    }

    private void startUserTurn() {
        // questionPending stops onResume from resuming the level while the first question is being
        // prepared.
        questionPending = true;
        feedbackShowing = false;

        // Both buttons stay disabled until updateButtonVisibility runs once the question audio
        // starts.
        recordButton.setEnabled(false);
        playButton.setEnabled(false);

        refreshFeedbackViews();

        if (!isOnBoardingGame()) {
            convoUiHelper.setInfoText(getString(R.string.okay_now_you_try));
        }

        if (!isFromWordBank()) {
            // Reset to -1 so that loadNextQuestion's increment lands on question 0. Word-bank
            // entries keep their fixed index.
            currentQuestionIndex = -1;
        }

        Handler handler = new Handler();
        // After one second the first question loads, unless the screen has stopped or the UI
        // helper reports paused mode in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screenStopped || convoUiHelper.isScreenInPausedMode()) {
                    return;
                }

                loadNextQuestion();
            }
        }, 1000);
    }

    private void showFeedbackThenAdvance() {
        // feedbackShowing marks the listening flow. While it is set, updateButtonVisibility hides
        // the record button and the total score view.
        feedbackShowing = true;
        refreshFeedbackViews();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screenStopped || convoUiHelper.isScreenInPausedMode()) {
                    return;
                }

                showAndPlayNextPair();
            }
        }, 1000);
        // Runs at once, before the delayed pair playback begins.
        updateButtonVisibility();
    }

    /**
     * Returns "" when there is no content or no description matches the user's languages.
     */
    private String getDescriptionText() {
        String content = "";
        SpeakingContent speakingContent = getContent();

        if (speakingContent != null) {
            // The i18n map takes priority. The description list is read only when the map is null
            // or empty.
            if (getContent().getDescriptionI18n() != null && !getContent().getDescriptionI18n().isEmpty()) {
                content = getLocalizedDescription(getContent().getDescriptionI18n());
            } else if (getContent().getDescription() != null && !getContent().getDescription().isEmpty()) {
                List<Description> descriptions = getContent().getDescription();
                if (descriptions != null && !descriptions.isEmpty()) {
                    // Each of the Vn, ja and hi entries matches when the user's native language,
                    // the chosen display language or the device language is that language. Other
                    // tags are ignored. The loop does not stop at the first match, so a later
                    // matching entry replaces an earlier one.
                    for (Description description : descriptions) {
                        if (description.getLang().equalsIgnoreCase("Vn")) {
                            if (GlobalContext.get(GlobalContext.PREFS).getUserProfile().getNativeLanguage().equalsIgnoreCase(Language.VIETNAMESE.getLanguage()) || LocaleHelper.getSelectedDisplayLanguageCode(this).equalsIgnoreCase(Language.VIETNAMESE.getLanguageCode()) || LocaleHelper.getDeviceLanguage().equalsIgnoreCase(Language.VIETNAMESE.getLanguageCode())) {
                                content = description.getText();
                            }
                        } else if (description.getLang().equalsIgnoreCase("ja")) {
                            if (GlobalContext.get(GlobalContext.PREFS).getUserProfile().getNativeLanguage().equalsIgnoreCase(Language.JAPANESE.getLanguage()) || LocaleHelper.getSelectedDisplayLanguageCode(this).equalsIgnoreCase(Language.JAPANESE.getLanguageCode()) || LocaleHelper.getDeviceLanguage().equalsIgnoreCase(Language.JAPANESE.getLanguageCode())) {
                                content = description.getText();
                            }
                        } else if (description.getLang().equalsIgnoreCase("hi")) {
                            if (GlobalContext.get(GlobalContext.PREFS).getUserProfile().getNativeLanguage().equalsIgnoreCase(Language.HINDI.getLanguage()) || LocaleHelper.getSelectedDisplayLanguageCode(this).equalsIgnoreCase(Language.HINDI.getLanguageCode()) || LocaleHelper.getDeviceLanguage().equalsIgnoreCase(Language.HINDI.getLanguageCode())) {
                                content = description.getText();
                            }
                        }
                    }
                }
            }
        }

        return content;
    }

    /**
     * Does nothing if either view is missing. When there is no description text, the translation
     * button is hidden.
     */
    private void showTranslation() {
        if (translationView != null && translationButtonTitle != null) {
            String content = getDescriptionText();

            if (!StringUtils.isNullOrEmpty(content)) {
                SpannableString str = new SpannableString(content);
                // For "Q: Hi\nA: Yo", firstColon is 1, so "Q" is bold. The newline is at 5, so
                // secondLineStartIndex is 6 and secondColon is 7, which makes "A" bold. Without a
                // newline, secondLineStartIndex becomes 0 and the second span repeats the first.
                int firstColon = content.indexOf(":");
                int secondLineStartIndex = content.indexOf("\n") + 1;
                int secondColon = content.indexOf(":", secondLineStartIndex);
                //Make the labels before the colons bold.
                if (firstColon > -1 && firstColon < content.length()) {
                    str.setSpan(new StyleSpan(Typeface.BOLD), 0, firstColon, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (secondColon > -1 && secondColon < content.length() && secondLineStartIndex < content.length()) {
                    str.setSpan(new StyleSpan(Typeface.BOLD), secondLineStartIndex, secondColon, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                translationView.setText(str);
                translationButtonTitle.setVisibility(View.VISIBLE);
            } else {
                translationButtonTitle.setVisibility(View.GONE);
            }
        }
    }

    //Start recording when the user clicks the mic.
    private void toggleRecording() {
        // Without an answer sentence there is nothing to score, so a not-ready toast is shown and
        // the recorder is left alone.
        String text = getContent() != null ? getContent().getSentence() : "";
        if (StringUtils.isNullOrEmpty(text)) {
            AlertUtils.showShortToast(getString(R.string.recorder_not_ready));
            return;
        }
        if (isRecording()) {
            // A stop press is ignored while the recorder is still checking or has only just
            // started.
            if (recorderHelper.isRecorderChecking() || recorderHelper.isRecordingJustStarted()) {
                return;
            }
            //Stop listening for user speech.
            gameScreenHelper.onUserStoppedRecording(text);
            //Disable the record button so that users don't click on this button while getting the final score from server.
            recordButton.setEnabled(false);
        } else {
            // Before a new recording, everything tied to the previous attempt is cleared: verdict,
            // hint, favorite icon, coloring, popups and both score objects. This keeps an old
            // result from showing during the new attempt.
            playButton.setEnabled(false);
            rankingResultView.setVisibility(View.INVISIBLE);
            hintLayout.setVisibility(View.INVISIBLE);
            favIcon.setVisibility(View.GONE);
            resetSentenceText();
            dismissHintPopups();
            scoreCalculator = null;
            speechResult = null;

            clearFeedbackCheck();

            //Start recording.
            gameScreenHelper.getStreamIdAndStartRecording(text);
            //If the translation is visible when the user clicks on the mic, hide it.
            if (translationVisible) {
                // toggleTranslation flips the flag, so this call closes the open panel and leaves
                // its button visible.
                toggleTranslation(true);
            }
            updateButtonVisibility();
        }
    }

    private void confirmQuitLevel() {
        // Recording and audio stop before the dialog opens, so nothing keeps running behind it.
        gameScreenHelper.stopRecording(true);

        stopAudioView.setVisibility(View.GONE);

        // Captured before stopping, so that declining the dialog replays the question only if a
        // clip was playing.
        boolean wasPlaying = player.isPlaying();
        player.onStop();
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
                    if (wasPlaying) {
                        playQuestionAudio();
                    }
                }
            });
        }
    }

    private void hideSkipButton() {
        skipBlueBackground.setVisibility(View.INVISIBLE);
        skipHand.setVisibility(View.INVISIBLE);
    }

    /**
     * False both before the first question, at index -1, and while the last question is showing.
     */
    private boolean hasActiveQuestion() {
        return currentQuestionIndex != -1 && !isLastQuestionShowing();
    }

    //Plays the native speaker audio, or stops any playback if it cannot be played now.
    private void playNativeSpeaker() {
        // Works as a stop button whenever feedback, recording or another clip is active, and it
        // restores the plain sentence.
        if (feedbackShowing || isRecording() || player.isPlaying()) {
            player.onStop();
            updateButtonVisibility();
            resetSentenceText();
            return;
        }

        dismissHintPopups();
        summaryTracker.onNativeSpeakerPlayButtonPress();

        File audioFile = new File(getAnswerAudioPath());
        if (audioFile.exists()) {
            player.playSound(audioFile, new SoundPlayer.SoundPlayerCallback() {
                @Override
                public void onStart() {
                    updateButtonVisibility();
                    stopAudioView.setVisibility(View.VISIBLE);

                    if (regularFeedbackMode) {
                        // While the native speaker plays, the whole answer is shown in green, in
                        // whichever view matches the current mode.
                        applyPhonemeSpans(getContent().getPhonemes(), true);
                    } else {
                        applyAdvancedHighlights(true);
                    }
                }

                @Override
                public void onUpdate() {

                }

                @Override
                public void onFinished() {
                    stopAudioView.setVisibility(View.GONE);
                    updateButtonVisibility();

                    if (scoreCalculator != null) {
                        applyResultHighlights(scoreCalculator.getResultPhonemes());
                        updateRankingResult();
                    } else {
                        resetSentenceText();
                    }
                }
            });
        }
    }

    /**
     * Plays the feedback audio named in feedbackInfo. It returns silently if a clip is already
     * playing or the hint file is missing, and the press is tracked only after the file is found.
     */
    private void playHintAudio() {
        if (player.isPlaying()) {
            return;
        }
        if (feedbackInfo == null || StringUtils.isNullOrEmpty(feedbackInfo.getFeedbackAudioFilePath())) {
            return;
        }

        File hintFile = new File(feedbackInfo.getFeedbackAudioFilePath());
        if (!hintFile.exists()) {
            return;
        }

        if (summaryTracker != null) {
            summaryTracker.onHintPlayButtonPress(feedbackInfo.isAutoHint());
        }
        player.playSound(hintFile, new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {
                stopAudioView.setVisibility(View.VISIBLE);
                updateButtonVisibility();
            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onFinished() {
                stopAudioView.setVisibility(View.GONE);
                updateButtonVisibility();
            }
        });
    }

    /**
     * Flips translationVisible before animating, so a call opens a closed panel and closes an open
     * one. The argument matters only when closing.
     */
    private void toggleTranslation(boolean translationButtonVisible) {
        translationVisible = !translationVisible;
        animateTranslationPanel(translationVisible, translationButtonVisible);
    }

    /**
     * Show/hide translation panel by doing translation animation.
     *
     * @param translationVisible                   true if translation panel is visible.
     * @param translationButtonVisibleForChallenge true if the translation button is shown after hiding the panel.
     */
    private void animateTranslationPanel(boolean translationVisible, final boolean translationButtonVisibleForChallenge) {

        // Opening makes the panel visible as the animation starts and turns the handle 180
        // degrees. Closing hides the panel only when the slide-out ends.
        if (translationVisible) {
            Animation bottomUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    contentLayout.setVisibility(View.VISIBLE);
                    ImageHelper.rotateImageView(0, 180, handleView);
                    translationButtonTitle.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            contentLayout.startAnimation(bottomUp);
        } else {
            Animation topDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
            topDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    contentLayout.setVisibility(View.GONE);
                    translationButtonTitle.setVisibility(translationButtonVisibleForChallenge ? View.VISIBLE : View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            contentLayout.startAnimation(topDown);
        }
    }

    /**
     * Called with the server's speech result. It counts the attempt and scores it locally against
     * the answer's sentence, stress markers and phonemes. It copies the recording to
     * pair_<index>.wav, saves the result and word-bank entries, and refreshes the hint, verdict
     * and colors. Finally it plays the score sound, whose end callback finishes the round.
     */
    @Override
    public void onStreamFinished(final SpeechRecorderResult result) {
        // Kept for the advanced underlines, the word feedback dialog and the packet-loss check.
        speechResult = result;
        // Cleared so the already-green message returns only if playScoreSound sees a correct
        // verdict again.
        alreadyGreen = false;
        attemptCount++;

        //Get the score of the streamed speech and calculate it locally.
        scoreCalculator = new GameScoreCalculator(
                new GenericContent(getContent().getSentence(), getContent().getStressMarkers(),
                        getContent().getPhonemes()), currentGame.getGameType(), result, summaryTracker);

        //Get score info.
        scoreType = scoreCalculator.getScoreType();

        //Increase user's errorCount.
        if (scoreType != ScoreType.CORRECT) {
            // failedCount is passed to getFeedbackInfo when the hints refresh, so the hint follows
            // repeated misses.
            failedCount++;
        }

        String audioFileName = recorderDirectory + "/pair_" + currentQuestionIndex + ".wav";

        //Save the user recording.
        FileUtils.copyAudioFile(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH, audioFileName);
        // The per-question entry is saved only when updateResultEntry returns true for this stream
        // id.
        boolean resultEntryUpdated = updateResultEntry(gameScreenHelper.getStreamId(getContent().getSentence()),
                currentQuestionIndex, getContent().getSentence(), scoreCalculator);

        if (resultEntryUpdated) {
            saveResultEntry(scoreCalculator.getResultPhonemes(), scoreCalculator
                    .getFullPhonemesWithResult(), audioFileName, scoreType, scoreCalculator.getStreamScoreTypeUser(), scoreCalculator.getOverallScorePercentageUser());
        }

        updateScoreView();
        refreshFeedbackViews();
        updateRankingResult();

        //Notify modal to helper that the hint has been shown.
        notifyHintShown();
        convoUiHelper.hideDotProgress();
        applyResultHighlights(scoreCalculator.getResultPhonemes());
        // The sound matches the verdict for the current mode. Its end callback starts the star
        // animation or shows the favorite button.
        playScoreSound(regularFeedbackMode ? scoreType : scoreCalculator.getStreamScoreTypeUser());

        //Save in word bank.
        String sentence = getContent().getSentence();

        StreamInitInfo streamInitInfo = gameScreenHelper.getStreamInitInfo(sentence);
        String streamId = streamInitInfo != null ? streamInitInfo.getStreamId() : null;

        // The word-bank entry uses the stream id from the helper's init info, or null when no init
        // info exists for this sentence.
        saveLearnedWordToWordBank(streamId, currentQuestionIndex, getContent().getSentence(),
                scoreType.getScoreType(), new ArrayList<>(), scoreCalculator.getResultPhonemes(),
                scoreCalculator.getOverallScorePercentageUser());
        summaryTracker.onStreamFinished(gameScreenHelper.getStreamInitInfo(sentence), sentence,
                scoreCalculator, result, gameScreenHelper.getAverageUploadSpeed());
    }

    /**
     * A user timeout is scored as an attempt, using a calculator built without a speech result. It
     * is saved with ALMOST_CORRECT as the user score type, and the method returns true. A recorder
     * timeout only updates the counters and returns false.
     */
    @Override
    public boolean onTimeOut(boolean isUserTimedOut) {
        // Every timeout, of either kind, counts as a failure for choosing hints.
        failedCount++;

        if (isUserTimedOut) {
            attemptCount++;

            scoreCalculator = new GameScoreCalculator(
                    new GenericContent(getContent().getSentence(), getContent().getStressMarkers(),
                            getContent().getPhonemes()), currentGame.getGameType());

            //Get score info.
            scoreType = scoreCalculator.getScoreType();

            String audioFileName = recorderDirectory + "/pair_" + currentQuestionIndex + ".wav";

            //Save the user recording.
            FileUtils.copyAudioFile(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH, audioFileName);

            boolean resultEntryUpdated = updateResultEntry(gameScreenHelper.getStreamId(getContent().getSentence()),
                    currentQuestionIndex, getContent().getSentence(), scoreCalculator);
            if (resultEntryUpdated) {
                saveResultEntry(scoreCalculator.getResultPhonemes(),
                        scoreCalculator.getFullPhonemesWithResult(), audioFileName, scoreType,
                        ScoreType.ALMOST_CORRECT, scoreCalculator.getOverallScorePercentageUser());
            }

            updateScoreView();
            refreshFeedbackViews();
            updateRankingResult();

            //Notify modal to helper that the hint has been shown.
            notifyHintShown();
            convoUiHelper.hideDotProgress();
            applyResultHighlights(scoreCalculator.getResultPhonemes());
            // The almost-correct sound plays here whatever scoreType the calculator returned.
            playScoreSound(ScoreType.ALMOST_CORRECT);

            //Save in word bank.
            String sentence = getContent().getSentence();
            StreamInitInfo streamInitInfo = gameScreenHelper.getStreamInitInfo(sentence);
            String streamId = streamInitInfo != null ? streamInitInfo.getStreamId() : null;
            saveLearnedWordToWordBank(streamId, currentQuestionIndex, getContent().getSentence(),
                    scoreType.getScoreType(), new ArrayList<>(), scoreCalculator.getResultPhonemes(),
                    (int) scoreCalculator.getOverallScorePercentageUser());

            summaryTracker.onTimeOut(streamInitInfo, sentence, scoreCalculator,
                    gameScreenHelper.getAverageUploadSpeed());

            return true;
        } else {
            // On a fresh question, where attemptCount is 1, recorder timeouts one, two and three
            // leave attemptCount at 1, 2 and 3. Skipping therefore becomes possible after the
            // second timeout.
            timeoutCount++;
            //Count an attempt once the recorder has timed out twice.
            if (timeoutCount >= 2) {
                attemptCount++;
            }

            updateButtonVisibility();
            return false;
        }
    }

    /**
     * Color the answer by the score of each phoneme.
     * Colored words are underscored.
     *
     * @param phonemes List of Phoneme objects for the sentence.
     */
    private void highlightPhonemes(List<Phoneme> phonemes) {
        // The false flag gives each phoneme its own score color instead of the all-green native
        // coloring.
        applyPhonemeSpans(phonemes, false);
    }

    private void replayQuestionFromFeedback() {
        //Take 1 away so that it starts off from the current position (rather than next).
        if (currentQuestionIndex != -1) {
            // Step back one so that the increment in showAndPlayNextPair lands on the same
            // question again. At -1 the index is left alone, so playback starts from question 0.
            currentQuestionIndex--;
        }

        showAndPlayNextPair();
    }

    /**
     * Used when resuming outside the listening flow: stepping back lets loadNextQuestion reload
     * the same question. Word-bank entries never move, so they need no step back.
     */
    private void rewindToPreviousQuestion() {
        //Take 1 away so that it starts off from the current position (rather than next).
        if (currentQuestionIndex != -1 && !isFromWordBank()) {
            currentQuestionIndex--;
        }

        loadNextQuestion();
    }

    private void loadNextQuestion() {
        // Onboarding skips the middle questions. At index 1 the index jumps to size - 2 and the
        // method calls itself, and that call's increment lands on the last question. With 6
        // exercises, index 1 becomes 4 and then 5.
        if (isOnBoardingGame() && currentQuestionIndex == 1) {
            currentQuestionIndex = getExercises().size() - 2;
            loadNextQuestion();
        } else {
            // Marks a question as loading so that onResume does not resume the level on top of it.
            questionPending = true;
            if (!isFromWordBank()) {
                currentQuestionIndex++;
            }
            onMoveToNextQuestion();

            //Reset variables.
            timeoutCount = 0;
            // Set to 1 rather than 0 so the hint text shows from the start. The skip button needs
            // attemptCount above 1, which takes one scored attempt.
            attemptCount = 1;
            failedCount = 0;
            scoreCalculator = null;
            speechResult = null;

            //Set score-type to the lowest score to facilitate button behavior.
            scoreType = ScoreType.INCORRECT;

            favIcon.setVisibility(View.GONE);
            // Hides everything but the question shell. playQuestionAudio's callbacks then reveal
            // the question, and after it the answer and the navigation.
            questionLayout.setVisibility(View.INVISIBLE);
            answerLayout.setVisibility(View.GONE);
            bottomNavLayout.setVisibility(View.INVISIBLE);
            skipButtonLayout.setVisibility(View.INVISIBLE);
            rankingResultView.setVisibility(View.INVISIBLE);
            hintLayout.setVisibility(View.INVISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            hintTextView.setText("");
            translationButtonTitle.setVisibility(View.INVISIBLE);
            translationView.setText("");
            playHintButton.setVisibility(View.INVISIBLE);
            questionView.setText(getQuestion().getSentence());
            resetSentenceText();
            loadQuestionIcon();
            // The question controls are enabled and the answer controls disabled until the
            // question clip ends.
            viewToggle(questionLayout, true);
            viewToggle(answerLayout, false);

            //Play the question audio for the user to answer.
            playQuestionAudio();
            onNextQuestionShown();
        }
        // This also runs after the recursive onboarding call, so the progress is set twice in that
        // case. Word-bank entries hide the bar. Progress is index + 1, so index 0 shows 1.
        roundProgressBar.setVisibility(isFromWordBank() ? View.INVISIBLE : View.VISIBLE);
        roundProgressBar.setProgress(currentQuestionIndex + 1);
    }

    /**
     * Fade in and scale up the stars when the correct result is found.
     */
    private void playScoreAnimation() {
        starsTop.setVisibility(View.VISIBLE);
        starsBottom.setVisibility(View.VISIBLE);
        ObjectAnimator scoreFadeIn = ObjectAnimator.ofFloat(starsTop, View.ALPHA, 0f, 1f);
        scoreFadeIn.setDuration(500);
        ObjectAnimator backgroundFadeIn = ObjectAnimator.ofFloat(starsBottom, View.ALPHA, 0f, 1f);
        backgroundFadeIn.setDuration(500);

        ObjectAnimator starsTopScaleX = ObjectAnimator.ofFloat(starsTop, View.SCALE_X, 0f, 1f);
        ObjectAnimator starsTopScaleY = ObjectAnimator.ofFloat(starsTop, View.SCALE_Y, 0f, 1f);
        ObjectAnimator starsBottomScaleX = ObjectAnimator.ofFloat(starsBottom, View.SCALE_X, 0f, 1f);
        ObjectAnimator starsBottomScaleY = ObjectAnimator.ofFloat(starsBottom, View.SCALE_Y, 0f, 1f);

        starsTopScaleX.setDuration(500);
        starsTopScaleY.setDuration(500);
        starsBottomScaleX.setDuration(500);
        starsBottomScaleY.setDuration(500);

        // All six 500 ms animators run together. 800 ms after they end, the stars hide again and
        // the verdict, the button states and the favorite icon come back.
        AnimatorSet set = new AnimatorSet();
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        starsTop.setVisibility(View.INVISIBLE);
                        starsBottom.setVisibility(View.INVISIBLE);
                        rankingResultView.setVisibility(View.VISIBLE);
                        updateButtonVisibility();
                        activateFavButton(favIcon, scoreCalculator, gameScreenHelper, false);
                    }
                }, 800);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.playTogether(scoreFadeIn, backgroundFadeIn, starsTopScaleX, starsTopScaleY, starsBottomScaleX, starsBottomScaleY);
        set.start();
    }

    /**
     * Set the sentence text to what it was before highlighting for user speech result is done.
     * Also allow the phonemes that need to be highlighted to be underscored.
     */
    private void resetSentenceText() {
        // With no question yet, or an empty answer sentence, both answer views are cleared.
        if (currentQuestionIndex == -1 || StringUtils.isNullOrEmpty(getContent().getSentence())) {
            answerView.setText("");
            advancedAnswerView.setText("");
            return;
        }

        answerView.setText(getContent().getSentence(), TextView.BufferType.SPANNABLE);
        advancedAnswerView.setText(getContent().getSentence(), TextView.BufferType.SPANNABLE);

        // Only the regular view gets underlines. The advanced view keeps the plain sentence until
        // applyAdvancedHighlights runs.
        Spannable span = (Spannable) answerView.getText();
        int contentSize = getContent().getSentence().length();

        for (Phoneme phoneme : getContent().getPhonemes()) {
            int startIndex = phoneme.getStartIndex();
            int endIndex = phoneme.getEndIndex();

            if (startIndex < 0 || endIndex < 0) {
                continue;
            }

            if (startIndex < contentSize && endIndex < contentSize) {
                //Make the phonemes underscored.
                span.setSpan(new UnderlineSpan(), startIndex, endIndex + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    // Colors and underlines the phonemes of the answer, all in green if default_color is set.
    private void applyPhonemeSpans(List<Phoneme> phonemes, boolean default_color) {
        // With no content the sentence is "" and every phoneme is skipped, which leaves the view
        // empty.
        int contentSize = getContent() != null ? getContent().getSentence().length() : 0;
        String sentence = getContent() != null ? getContent().getSentence() : "";
        Spannable span = new SpannableString(sentence);

        for (Phoneme phoneme : phonemes) {
            int startIndex = phoneme.getStartIndex();
            int endIndex = phoneme.getEndIndex();

            if (startIndex < 0 || endIndex < 0) {
                continue;
            }

            if (startIndex < contentSize && endIndex < contentSize) {
                if (default_color) {
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darker_green)), (startIndex), (endIndex + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    // Phonemes without a score keep the default text color, but they are still
                    // underlined below.
                    if (phoneme.getScoreType() != null && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                        span.setSpan(new ForegroundColorSpan(getResources().getColor(phoneme.getScoreType().getConvoColor())), (startIndex), (endIndex + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                span.setSpan(new UnderlineSpan(), startIndex, (endIndex + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        answerView.setText(span);
    }

    /**
     * Plays a random system sound for the given score type. Its finish callback reveals the
     * controls that belong after an attempt.
     */
    private void playScoreSound(final ScoreType scoreType) {
        player.playSound(MusicHolder.getRandomScoreMusic(scoreType), SoundPlayer.SoundType.SYSTEM_SOUND, new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onFinished() {
                if (screenStopped) {
                    return;
                }

                // Only a correct verdict plays the stars and sets alreadyGreen.
                if (scoreType == ScoreType.CORRECT) {
                    playScoreAnimation();
                    alreadyGreen = true;
                } else {
                    updateButtonVisibility();
                    activateFavButton(favIcon, scoreCalculator, gameScreenHelper, false);

                    //Warn the user about packets lost on the network.
                    int packetLost = speechResult != null ? speechResult.getLostPackets() : 0;
                    if (packetLost >= 1) {
                        AlertUtils.showShortToast(getString(R.string.network_connection_alert));
                    }
                }

                //Show the next tutorial hint, then the skip and playback buttons.
                showNextTutorialHint();
                // The skip row stays hidden for word-bank entries, matching
                // updateButtonVisibility.
                skipButtonLayout.setVisibility(isFromWordBank() ? View.INVISIBLE : View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);

                animateSkipHandGuide();
            }
        });
    }

    //Colors the advanced answer: all in green for the native speaker, otherwise by the user's result.
    private void applyAdvancedHighlights(boolean showNativeColors) {
        // All spans go onto a fresh copy of the sentence, which then replaces the advanced view's
        // text.
        int contentSize = getContent().getSentence().length();
        Spannable span = new SpannableString(getContent().getSentence());

        if (showNativeColors) {
            for (Phoneme phoneme : getContent().getPhonemes()) {
                int startIndex = phoneme.getStartIndex();
                int endIndex = phoneme.getEndIndex();

                if (startIndex >= 0 && startIndex < contentSize && endIndex >= 0 && endIndex < contentSize) {
                    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darker_green)), startIndex, (endIndex + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new UnderlineSpan(), startIndex, (endIndex + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        } else {
            // Without a score the advanced view is left as it is.
            if (scoreCalculator == null) {
                return;
            }

            // Word underlines come only from decoded words and only when no error notice is
            // active. The end is made exclusive and clamped to the sentence length.
            if (speechResult != null && !scoreCalculator.isShowErrorNotice()) {
                for (WordFeedbackResult wordFeedbackResult : speechResult.getWordFeedbackResults()) {
                    if (wordFeedbackResult.isDecoded()) {
                        int endIndex = wordFeedbackResult.getEndIndex() >= contentSize ? contentSize : wordFeedbackResult.getEndIndex() + 1;
                        span.setSpan(new UnderlineSpan(), wordFeedbackResult.getStartIndex(), endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            List<Phoneme> phonemeList = scoreCalculator.getFullPhonemesWithResult();
            for (Phoneme phoneme : phonemeList) {
                int startIndex = phoneme.getStartIndex();
                int endIndex = phoneme.getEndIndex();

                // Phonemes outside the sentence are skipped. NORMAL becomes green, WARNING the
                // almost color, and any other scored type red; NO_SCORE stays uncolored.
                if (startIndex < 0 || startIndex >= contentSize || endIndex < 0 || endIndex >= contentSize) {
                    continue;
                }

                if (phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                    int color;
                    if (phoneme.getScoreType() == PhonemeScoreType.NORMAL) {
                        color = getResources().getColor(R.color.darker_green);
                    } else if (phoneme.getScoreType() == PhonemeScoreType.WARNING) {
                        color = getResources().getColor(R.color.color_speak_almost_dark);
                    } else {
                        color = getResources().getColor(R.color.red);
                    }

                    span.setSpan(new ForegroundColorSpan(color), startIndex, (endIndex + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        advancedAnswerView.setText(span);
    }

    //Shows the next tutorial hint popup that has not been shown yet, unless recording or playing.
    private void showNextTutorialHint() {
        // No hint is shown while recording or playing.
        if (recorderHelper.isRecording() || player.isPlaying()) {
            return;
        }

        // Hints appear in the order 0 (mic), 4 (native speaker answer), 2 (user playback), 3
        // (skip), one per call. Each is marked shown for this module and lesson so the next call
        // moves on to the following one. Only the first two dismiss earlier popups before showing.
        if (!tutorialTracker.isHintShown(getModuleId(), getLessonId(), 0)) {
            dismissHintPopups();
            // The popup is kept in activePopups so that dismissHintPopups can dismiss it on the
            // next user action or in onStop.
            activePopups.add(popUpHandler.showHintPopup(getActivity().getString(R.string.mic_popup_hint), recordButton, 0));
            tutorialTracker.onHintShown(getModuleId(), getLessonId(), 0);
        } else if (!tutorialTracker.isHintShown(getModuleId(), getLessonId(), 4)) {
            dismissHintPopups();
            activePopups.add(popUpHandler.showHintPopup(getActivity().getString(R.string.native_speaker_popup_hint), answerView, 4));
            tutorialTracker.onHintShown(getModuleId(), getLessonId(), 4);
        } else if (!tutorialTracker.isHintShown(getModuleId(), getLessonId(), 2)) {
            activePopups.add(popUpHandler.showHintPopup(getActivity().getString(R.string.user_icon_popup_hint), playButton, 2));
            tutorialTracker.onHintShown(getModuleId(), getLessonId(), 2);
        } else if (!tutorialTracker.isHintShown(getModuleId(), getLessonId(), 3)) {
            activePopups.add(popUpHandler.showHintPopup(getActivity().getString(R.string.skip_popup_hint), skipButton, 3));
            tutorialTracker.onHintShown(getModuleId(), getLessonId(), 3);
        }
    }

    //Dismisses all active hint popups.
    private void dismissHintPopups() {
        // Dismisses only popups still showing, then clears the list so later calls start empty.
        for (PopupWindow popUp : activePopups) {
            if (popUp != null && popUp.isShowing()) {
                popUp.dismiss();
            }
        }

        activePopups.clear();
    }

    //Animates the hand guide towards the skip button until the user has used it.
    private void animateSkipHandGuide() {
        if (isFromWordBank()) {
            return;
        }

        // Runs only until the skip pointer is recorded as seen, which the first skip press does.
        if (!handPointerTracker.isPointerSkipConversationGameShown()) {
            // Both deltas are negated dimension values handed to GuidelineController.
            final float deltaTranslationY = -getResources().getDimension(R.dimen.translation_distance_of_hand_guide_skip_button);
            final float deltaScale = -getResources().getDimension(R.dimen.circle_background_size_of_skip_button);

            GuidelineController.doTranslationAnimation(skipBlueBackground, skipHand, TranslationType.TRANSLATION_Y, deltaTranslationY, deltaScale);
        }
    }

    //Path of the answer's native speaker audio.
    private String getAnswerAudioPath() {
        return MODULE_BASE_DIRECTORY + getModuleId() + "/" + getLessonId() + "/" + getContent().getAudioPath();
    }

    @SuppressLint("StringFormatInvalid")
    private String getNativePercentageText() {
        // Truncates the double, so 87.9 becomes 87, before it is formatted into the localized
        // string.
        int score = (int) scoreCalculator.getOverallScorePercentageUser();
        return getResources().getString(R.string.advanced_native_percentage, score);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no game the screen stays blank, and the other lifecycle methods return early in the
        // same case.
        if (currentGame() == null) {
            return;
        }

        //Draw the view by the xml.
        setContentView(R.layout.activity_game_conversation_screen);

        //Handler - Instance of user preferences set.
        preferences = GlobalContext.get(GlobalContext.PREFS);

        if (preferences != null) {
            preferences.updateLastPlayedGameType(GameType.CONVERSATION.getGameType());
        }

        regularFeedbackMode = preferences.isRegularFeedbackMode();
        // This tracker is changed by the listeners and written back through preferences.
        handPointerTracker = GlobalContext.get(GlobalContext.PREFS).getHandPointerTracker();
        lessonArtFetcher = new LessonArtFetcher();

        initViews(findViewById(android.R.id.content));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentGame() == null) {
            return;
        }

        // Clears the stop flag before updateButtonVisibility, which returns early while the flag
        // is set.
        if (screenStopped) {
            this.screenStopped = false;
            updateButtonVisibility();
        }

        if (gameScreenHelper != null) {
            gameScreenHelper.onActivityResume();
        }

        // Resumes only when the answer is not visible yet and no question load is pending. onStop
        // clears questionPending, so a question interrupted by stopping is reloaded here.
        if (isRecordingPermissionsGranted() && answerLayout != null
                && answerLayout.getVisibility() != View.VISIBLE && !questionPending) {
            //Resume the game level.
            resumeLevel();
        }
    }

    @Override
    public List<Phoneme> getDefaultPhonemes() {
        return getContent().getPhonemes();
    }

    @Override
    public int getExerciseId() {
        return getCurriculumIndex();
    }

    @Override
    public String getRefAudioUrl() {
        return getContent().getAudioLink();
    }

    @Override
    public String getScreenIdentifier() {
        return "Elsa Conversation Game Screen";
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        return getContent().getStressMarkers();
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        return getContent().getTranscriptionArpabet();
    }

    @Override
    public Game currentGame() {
        return currentGame;
    }

    @Override
    public int currentExerciseIndex() {
        return currentQuestionIndex;
    }

    @Override
    public boolean isScreenStopped() {
        return screenStopped;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onStartShowingDotProgress() {
    }

    @Override
    public void onStreamFailed(boolean isUserTimedout) {
    }

    @Override
    public void quitLevel() {
        // Quit analytics are sent only in the speaking flow and only when content is loaded.
        if (!feedbackShowing && getContent() != null) {
            summaryTracker.onQuitLevel(getContent().getSentence());
        }
        closeScreen();
    }

    @Override
    public void restartLevel() {
        // After the restart, the index returns to -1 so the next step shows question 0 in
        // whichever flow is active.
        onRestartButtonPress();
        currentQuestionIndex = -1;

        if (feedbackShowing) {
            showAndPlayNextPair();
        } else {
            loadNextQuestion();
        }
    }

    @Override
    public void resumeLevel() {
        // The listening flow replays its pair and the speaking flow reloads its question, both
        // from the current position.
        if (feedbackShowing) {
            replayQuestionFromFeedback();
        } else {
            rewindToPreviousQuestion();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (currentGame() == null) {
            return;
        }

        // Runs once per stop. Further calls, such as the one from onBackPressed, do nothing until
        // onResume clears the flag.
        if (!screenStopped) {
            screenStopped = true;
            questionPending = false;
            gameScreenHelper.onActivityStop();
            //Remove the hint popups.
            dismissHintPopups();
        }
    }

    @Override
    protected void onResumeGameBase() {
        resumeLevel();
    }

    /**
     * Show the next question/answer pair, then play the question audio followed by the answer audio.
     */
    private void showAndPlayNextPair() {
        // The same onboarding jump as in loadNextQuestion: from index 1 to size - 2, and the
        // recursive call then moves to the last question.
        if (isOnBoardingGame() && currentQuestionIndex == 1) {
            currentQuestionIndex = getExercises().size() - 2;
            showAndPlayNextPair();
            return;
        }

        // Unlike loadNextQuestion, this increments the index for word-bank entries too.
        currentQuestionIndex++;
        questionView.setText(getQuestion().getSentence());
        resetSentenceText();

        viewToggle(questionLayout, true);
        viewToggle(answerLayout, false);

        Handler handler = new Handler();
        // The pair plays 500 ms later, and playAudioWithCallback adds another 500 ms before the
        // question clip. Nothing plays if the screen has stopped, is paused or already has a clip
        // playing, so a second call during playback does not start a parallel chain.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (screenStopped || convoUiHelper.isScreenInPausedMode() || player.isPlaying()) {
                    return;
                }

                // When the answer clip ends, the next pair starts, so the chain moves through
                // every pair by itself.
                final SoundPlayer.SoundPlayerCallback answerAudioCallback = new SoundPlayer.SoundPlayerCallback() {
                    @Override
                    public void onStart() {
                        refreshFeedbackViews();
                    }

                    @Override
                    public void onUpdate() {

                    }

                    @Override
                    public void onFinished() {
                        if (screenStopped || convoUiHelper.isScreenInPausedMode()) {
                            return;
                        }
                        showAndPlayNextPair();
                    }
                };

                //Play the question audio, then the answer audio.
                playAudioWithCallback(getQuestionAudioPath(), new SoundPlayer.SoundPlayerCallback() {
                    @Override
                    public void onStart() {
                        refreshFeedbackViews();
                    }

                    @Override
                    public void onUpdate() {

                    }

                    @Override
                    public void onFinished() {
                        // The answer and navigation become visible before the stop check, so they
                        // show even when the clip ends after onStop.
                        answerLayout.setVisibility(View.VISIBLE);
                        bottomNavLayout.setVisibility(View.VISIBLE);
                        if (screenStopped || convoUiHelper.isScreenInPausedMode()) {
                            return;
                        }

                        viewToggle(questionLayout, false);
                        viewToggle(answerLayout, true);

                        // At the last question the answer is not played. The chain ends and
                        // feedbackShowing is cleared, which lets the record button show.
                        if (isLastQuestionShowing()) {
                            feedbackShowing = false;
                            updateButtonVisibility();
                        } else {
                            playAudioWithCallback(getAnswerAudioPath(), answerAudioCallback);
                        }
                    }
                });
            }
        }, 500);
    }

    //Plays the question audio, then shows the answer and starts recording.
    private void playQuestionAudio() {
        // When the question clip starts, the question appears and the button states are refreshed.
        SoundPlayer.SoundPlayerCallback questionAudioPlayCallback = new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onStart() {
                questionLayout.setVisibility(View.VISIBLE);
                updateButtonVisibility();
            }

            @Override
            public void onUpdate() {

            }

            @Override
            public void onFinished() {
                if (screenStopped || convoUiHelper.isScreenInPausedMode()) {
                    return;
                }

                // An empty answer sentence means there is nothing to record, so the question is
                // skipped, or the game ends on the last one.
                if (!StringUtils.isNullOrEmpty(getContent().getSentence())) {
                    answerLayout.setVisibility(View.VISIBLE);
                    bottomNavLayout.setVisibility(View.VISIBLE);
                    viewToggle(questionLayout, false);
                    viewToggle(answerLayout, true);
                    showTranslation();
                    updateButtonVisibility();

                    // Automatically click the record button
                    recordButton.performClick();
                } else if (isLastQuestionShowing()) {
                    onGameFinished();
                } else {
                    loadNextQuestion();
                }
            }
        };
        playAudioWithCallback(getQuestionAudioPath(), questionAudioPlayCallback);
    }

    private void notifyHintShown() {
        // Reports the hint to analytics only when the hint row is visible, a tracker exists and
        // the hint has text.
        if (hintLayout.getVisibility() != View.VISIBLE || summaryTracker == null) {
            return;
        }

        if (feedbackInfo == null || StringUtils.isNullOrEmpty(feedbackInfo.getFeedback())) {
            return;
        }

        summaryTracker.onHintShown(feedbackInfo);
    }

    @Override
    public void onBackPressed() {
        // Onboarding leaves through the default back handling and runs onStop's cleanup right
        // away. Other games ask for confirmation first.
        if (isOnBoardingGame()) {
            super.onBackPressed();
            this.onStop();
            return;
        }
        confirmQuitLevel();
    }

    @Override
    public void updateButtonVisibility() {
        if (screenStopped) {
            return;
        }

        // Recomputes the hints first, so the info text matches the button states set below.
        refreshFeedbackViews();

        boolean isPlaying = player.isPlaying();
        // An exercise counts as ready only when its answer sentence is non-empty.
        boolean isExerciseReady = true;
        String exercise = null;

        if (getContent() != null) {
            exercise = getContent().getSentence();
        }

        if (StringUtils.isNullOrEmpty(exercise)) {
            isExerciseReady = false;
        }
        //Set the record button's state.
        recordButton.setImageRes(isRecording() ? R.drawable.game_mic_recording_selector : R.drawable.game_mic_selector);

        //Compute the visibility of the recordButton.
        recordButton.setVisibility(!StringUtils.isNullOrEmpty(exercise) && !feedbackShowing ? View.VISIBLE : View.INVISIBLE);
        //Compute the enabled state of the recordButton.
        recordButton.setEnabled(isExerciseReady && !isPlaying);
        //Enable the skip button only when nothing is recording or playing and the user has attempted.
        skipButtonLayout.setEnabled(!isRecording() && !player.isPlaying() && attemptCount > 1);
        // The skip button needs attemptCount above 1, so it stays disabled until one attempt has
        // been scored or the recorder has timed out twice.
        skipButton.setEnabled(!isRecording() && !player.isPlaying() && attemptCount > 1);
        skipButtonLayout.setVisibility(isFromWordBank() ? View.INVISIBLE : View.VISIBLE);

        //Enable/Disable playback of the user recording.
        playButton.setEnabled(!isRecording() && !player.isPlaying());
        playButton.setImageResource(R.drawable.game_ear_selector);

        playAnswerButton.setEnabled(!isRecording() && !player.isPlaying());
        translationButtonTitle.setEnabled(!isRecording());
        // The total score is hidden during the listening flow and in onboarding games.
        totalScoreView.setVisibility(feedbackShowing || isOnBoardingGame() ? View.INVISIBLE : View.VISIBLE);
    }
}
