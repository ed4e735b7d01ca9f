/*
 * Runs a pronunciation practice screen for one searched word or phrase, with score feedback.
 * onCreate reads the intent extras: a JSON transcript, a translation and a fallback search word.
 * It builds the text to practise, wires every view in initViews, and may replay a voice result
 * handed over through GlobalContext. The record button streams audio through GameScreenHelper,
 * which calls back into onStreamFinished; onSpeechResult then colours the phonemes, plays a score
 * sound and afterwards reveals the percentage, play, favourite and banner views. The screenStopped
 * flag, set in onStop and cleared in onResume, keeps deferred callbacks from touching the UI, and
 * a paywall helper can replace a recording with an upgrade popup.
 */
package us.brinonex.elsa.screens.game.ask.elsa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.firestore.model.CustomList;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.score.GameScoreCalculator;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.CustomListDialog;
import us.brinonex.elsa.screens.game.base.GameInterface;
import us.brinonex.elsa.screens.game.helper.GameScreenHelper;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.screens.game.helper.RecorderHelper;
import us.brinonex.elsa.screens.game.helper.SearchScreenUIHelper;
import us.brinonex.elsa.screens.helper.DictionaryHelper;
import us.brinonex.elsa.screens.iap.UnlockElsaProScreen;
import us.brinonex.elsa.screens.login.SignInSignUpScreenActivity;
import us.brinonex.elsa.screens.widget.RecordButton;
import us.brinonex.elsa.sound.MusicHolder;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.tutorial.GameTutorialTracker;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.DotProgressBar;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Implements GameInterface so GameScreenHelper can call back into this activity for the
 * transcript, the game descriptor, stream results and button refreshes. Most interface members
 * that have no use here return null, 0 or do nothing.
 */
public class UserSearchWordScreen extends ScreenBase implements GameInterface {
    /**
     * Set once in onCreate, either from the transcript texts joined with spaces or from the
     * "search.word.key" extra. It is the text shown in contentView, the phrase recorded against
     * and the length bound for every span index.
     */
    private String searchWord;
    /**
     * Latest speech result, possibly preloaded in onCreate from GlobalContext. resetState clears
     * it before each new recording, and the content-tap feedback dialog reads it.
     */
    private SpeechRecorderResult lastSpeechResult;
    /**
     * Null when the transcript extra is missing or empty; that hides the IPA view and makes
     * searchWord come straight from the intent.
     */
    private List<TranscriptArpabet> transcript;
    private String translation;
    private SoundPlayer soundPlayer;
    private RecorderHelper recorderHelper;
    /**
     * Rebuilt for each speech result and set to null by resetState, so hasScoreError reports no
     * error before the first result.
     */
    private GameScoreCalculator scoreCalculator;
    private GameSummaryTracker summaryTracker;
    private RelativeLayout scorePercentageLayout;
    private ProgressBar circularProgressBar;
    private TextView percentageText;
    private LinearLayout dotProgressLayout;
    private TextView contentView;
    private RecordButton recordButton;
    private ImageView playButton;
    private ImageView favButton;
    private TextView hintsView;
    private GameTutorialTracker tutorialTracker;
    /**
     * Starts at 1 and is incremented once per processed result; the hint thresholds in
     * showAskElsaHints and updateHintVisibility compare against it.
     */
    private int attemptCount = 1;
    /**
     * Set true in onStop and false in onResume; sound callbacks and updateButtonVisibility return
     * early while it is true so views are not updated on a stopped screen.
     */
    private boolean screenStopped = false;
    private GameScreenHelper gameScreenHelper;
    private SearchScreenUIHelper uiHelper;
    private LinearLayout paywallUpgradeLayout;
    private RelativeLayout bannerLayout;
    private TextView paywallBanner;
    /**
     * True when the paywall helper was disabled at view setup. It picks GONE over INVISIBLE for
     * the banner in resetState and updatePaywallBanner.
     */
    private boolean paywallLocked = false;
    private DictionaryPaywallHelper paywallHelper;
    private LinearLayout addedToStudySetLayout;
    private TextView addedToStudySetText;
    /**
     * Replaced in onCreate by the current time in milliseconds as a string; it serves as the
     * phrase id when the word is added to a study set and is matched again in onActivityResult.
     */
    String customListId = "";

    @Override
    public String getScreenIdentifier() {
        return "Ask Elsa User Practice Screen";
    }

    @Override
    public List<Phoneme> getDefaultPhonemes() {
        // Not required.
        return null;
    }

    @Override
    public List<WordStressMarker> getDefaultStressMarkers() {
        // Not required.
        return null;
    }

    @Override
    public void restartLevel() {
        // Not required.
    }

    @Override
    public void quitLevel() {
        finish();
    }

    @Override
    public void resumeLevel() {
        // Not required.
    }

    @Override
    public int currentExerciseIndex() {
        return 0;
    }

    @Override
    public List<TranscriptArpabet> currentTranscript() {
        return transcript;
    }

    @Override
    public Game currentGame() {
        // Builds a new descriptor on every call with the ask module, pronunciation type and
        // dictionary question type; onCreate uses it to create the summary tracker.
        return new Game(LessonModule.ASK_ELSA.getModule(), "", "", -1, GameType.PRONUNCIATION, QuestionType.DICTIONARY, "", null, 0, 0, "");
    }

    @Override
    public int getExerciseId() {
        // Not required.
        return 0;
    }

    @Override
    public String getRefAudioUrl() {
        // Not required.
        return null;
    }

    @Override
    public void onStartShowingDotProgress() {
        // Not required.
    }

    @Override
    public boolean isScreenStopped() {
        return screenStopped;
    }

    /**
     * Shows the study-set confirmation and posts a hide after 2000 ms on the main looper. Each
     * call posts its own hide, and the null check covers views that are not yet bound.
     */
    void showStatusMessage(String msg) {
        addedToStudySetText.setText(msg);
        addedToStudySetLayout.setVisibility(View.VISIBLE);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (addedToStudySetLayout != null) {
                addedToStudySetLayout.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Records an upgrade popup event with the pressed action and the lesson count when content is
     * loaded. Title, subtitle and button text are only added when non-empty, and nothing is sent
     * when no analytics tracker is registered.
     */
    private void trackPaywallPopupShown(String action, String title, String subtitle, String buttonText) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("From", "Elsa Dictionary Game Screen");
            params.put("Button Pressed", action);
            params.put("ID", "Key 7");
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
            if (contentHolder != null) {
                params.put("Lesson Finished Count", contentHolder.getLessonFinishedCount());
            }
            if (!StringUtils.isNullOrEmpty(title)) {
                params.put("Title", title);
            }
            if (!StringUtils.isNullOrEmpty(subtitle)) {
                params.put("Subtitle Text", subtitle);
            }
            if (!StringUtils.isNullOrEmpty(buttonText)) {
                params.put("Button Text", buttonText);
            }
            analyticsTracker.recordEventWithParams(AnalyticsEvent.UPGRADE_TO_PRO_POPUP_SHOWN, params);
        }
    }

    /**
     * Processes one recognised attempt in a fixed order: highlight phonemes, build the score
     * calculator, warn on error, apply word feedback, count the attempt, then play a score sound.
     * Score and button views are revealed only when that sound finishes, so they stay hidden
     * during playback.
     */
    private void onSpeechResult(SpeechRecorderResult result) {
        this.lastSpeechResult = result;
        //Update phoneme in content view
        highlightPhonemes(result);
        // Pairs searchWord with the result's phonemes so the calculator's full phoneme list uses
        // the same character indices that applyWordFeedback colours.
        scoreCalculator = new GameScoreCalculator(new GenericContent(searchWord, new ArrayList<>(), result.getPhonemes()), GameType.PRONUNCIATION, result);
        if (scoreCalculator.isShowErrorNotice()) {
            // The message depends on whether the sentence was decoded at all: an undecoded
            // sentence gets its own error, and any other error notice gets the did-not-hear
            // message.
            AlertUtils.showShortToast(getResources().getString(!result.isSentenceDecoded() ? R.string.sentence_not_decoded_error : R.string.elsa_didnt_hear));
        }
        // Replaces the text that highlightPhonemes just styled, because applyWordFeedback sets a
        // newly built SpannableString on contentView.
        applyWordFeedback();
        attemptCount++;
        uiHelper.hideDotProgress();
        // The sound is picked at random from the set matching the user's stream score type.
        soundPlayer.playSound(MusicHolder.getRandomScoreMusic(scoreCalculator.getStreamScoreTypeUser()), SoundPlayer.SoundType.SYSTEM_SOUND, new SoundPlayer.SoundPlayerCallback() {
            @Override
            public void onFinished() {
                if (screenStopped) {
                    return;
                }
                // The percentage appears only without a score error. The text is rounded by
                // ScoreFormatter while the bar takes the truncated int, so 87.6 draws a bar at 87.
                if (!hasScoreError()) {
                    percentageText.setText(ScoreFormatter.getRoundedStringPercent(result.getNativenessScorePercentageUser()));
                    circularProgressBar.setProgress((int) result.getNativenessScorePercentageUser());
                    scorePercentageLayout.setVisibility(View.VISIBLE);
                }
                playButton.setVisibility(View.VISIBLE);
                updateButtonVisibility();
                setupFavButton();
                updatePaywallBanner();
                // One or more lost packets means part of the audio did not arrive, so the user is
                // told about the network.
                if (result.getLostPackets() >= 1) {
                    AlertUtils.showShortToast(getString(R.string.network_connection_alert));
                }
            }

            @Override
            public void onStart() {
                // Not required.
            }

            @Override
            public void onUpdate() {
                // Not required.
            }
        });
    }

    /**
     * Sets visibility first and then animates: slide in from below over 100 ms when showing, slide
     * down over 200 ms when hiding.
     */
    private void setPaywallVisible(boolean visible) {
        paywallUpgradeLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        YoYo.with(visible ? Techniques.SlideInUp : Techniques.SlideInDown).duration(visible ? 100 : 200).playOn(paywallUpgradeLayout);
    }

    /**
     * Only records hints as shown; nothing is displayed here. Hints 1, 2 and 5 are marked once
     * attemptCount exceeds 1, 2 and 3 while the user is neither recording nor playing. For
     * example, after two results attemptCount is 3, so hints 1 and 2 are marked and hint 5 waits
     * for a fourth attempt.
     */
    private void showAskElsaHints(boolean isRecording, boolean isPlaying) {
        if (attemptCount > 1 && !isRecording && !isPlaying && !tutorialTracker.isAskElsaHintShown(1)) {
            tutorialTracker.onAskElsaHintShown(1);
        }
        if (attemptCount > 2 && !isRecording && !isPlaying && !tutorialTracker.isAskElsaHintShown(2)) {
            tutorialTracker.onAskElsaHintShown(2);
        }
        if (attemptCount > 3 && !isRecording && !isPlaying && !tutorialTracker.isAskElsaHintShown(5)) {
            tutorialTracker.onAskElsaHintShown(5);
        }
    }

    /**
     * Needs summaryTracker and paywallHelper to exist already, since it passes the tracker to
     * GameScreenHelper and reads the paywall state; onCreate creates both first. searchWord,
     * transcript and translation must also be set, because they fill the text views.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews(View view) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);

        tutorialTracker = new GameTutorialTracker();
        soundPlayer = new SoundPlayer(this);
        recorderHelper = new RecorderHelper();
        uiHelper = new SearchScreenUIHelper(this, view);
        hintsView = findViewById(R.id.hints_view);
        hintsView.setVisibility(View.GONE);
        summaryTracker.switchFeedbackMode(false);
        gameScreenHelper = new GameScreenHelper(this, summaryTracker, soundPlayer, recorderHelper, uiHelper);
        // Clear previous practice speech directory only on the fresh new screen.
        if (lastSpeechResult == null) {
            clearPracticeDirectory();
        }

        scorePercentageLayout = findViewById(R.id.score_percentage_layout);
        circularProgressBar = (ProgressBar) view.findViewById(R.id.circularProgressbar);
        // With max 100 and a full secondary track, the percentage value maps directly onto the
        // bar.
        circularProgressBar.setSecondaryProgress(100);
        circularProgressBar.setMax(100);
        percentageText = findViewById(R.id.game_percentage);
        // INVISIBLE rather than GONE keeps the score area's space reserved so the layout does not
        // jump when the score appears.
        scorePercentageLayout.setVisibility(View.INVISIBLE);
        dotProgressLayout = findViewById(R.id.dot_progress_layout);

        contentView = findViewById(R.id.game_content_view);
        contentView.setMovementMethod(new ScrollingMovementMethod());

        contentView.setText(searchWord);

        TextView ipaView = view.findViewById(R.id.ipa);
        ipaView.setVisibility(transcript == null ? View.GONE : View.VISIBLE);

        TextView translationView = view.findViewById(R.id.translation);
        if (!StringUtils.isNullOrEmpty(translation)) {
            translationView.setText(translation);
        }

        translationView.setVisibility(!StringUtils.isNullOrEmpty(translation) ? View.VISIBLE : View.GONE);
        if (transcript != null) {
            // Joins each entry's IPA with its spaces removed and two spaces between entries,
            // skipping null entries. For example, entries "ab c" and "de" become "/abc  de/" after
            // the trailing spaces are trimmed.
            StringBuilder ipaStringBuilder = new StringBuilder();
            int size = transcript.size();
            for (int i = 0; i < size; i++) {
                TranscriptArpabet arpabet = transcript.get(i);
                if (arpabet == null || arpabet.getTranscriptIpa() == null) {
                    continue;
                }
                ipaStringBuilder.append(arpabet.getTranscriptIpa().replace(" ", "")).append("  ");
            }

            // When every entry was skipped the builder stays empty and the IPA view keeps its
            // layout text.
            if (!StringUtils.isNullOrEmpty(ipaStringBuilder.toString())) {
                ipaView.setText(TextUtils.concat("/" + ipaStringBuilder.toString().trim() + "/"));
            }
        }

        ImageView backButton = findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quitScreen();
            }
        });

        // On ACTION_DOWN the touched character offset picks the word for the feedback dialog. The
        // reference audio path is passed only when search.mp3 exists, otherwise an empty string.
        // Returning false lets scrolling and click handling continue.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int offset = contentView.getOffsetForPosition(event.getX(), event.getY());
                    File searchAudioFile = new File(AppDirectoryPath.USER_SEARCH_DIRECTORY + "/search.mp3");
                    gameScreenHelper.showWordFeedbackDialog(offset, lastSpeechResult, scoreCalculator, searchWord, searchAudioFile.exists() ? AppDirectoryPath.USER_SEARCH_DIRECTORY + "/search.mp3" : "", AppDirectoryPath.USER_PRACTICE_ORIGINAL_SPEECH_PATH);
                }
                return false;
            }
        });

        LinearLayout playExerciseLayout = findViewById(R.id.play_exercise_layout);
        // Whether the file exists is checked once here for visibility and again on each click
        // before playing.
        File searchFile = new File(AppDirectoryPath.USER_SEARCH_DIRECTORY + "/search.mp3");
        playExerciseLayout.setVisibility(searchFile.exists() ? View.VISIBLE : View.GONE);
        playExerciseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the reference audio only when neither a recording nor another sound is
                // active.
                if (!isRecording() && !soundPlayer.isPlaying() && searchFile.exists()) {
                    if (summaryTracker != null) {
                        summaryTracker.onNativeSpeakerPlayButtonPress();
                    }
                    soundPlayer.playSound(searchFile, new SoundPlayer.SoundPlayerCallback() {
                        @Override
                        public void onStart() {
                            // Both buttons stay disabled while the reference plays and are
                            // re-enabled in onFinished.
                            playButton.setEnabled(false);
                            recordButton.setEnabled(false);
                        }

                        @Override
                        public void onFinished() {
                            updateButtonVisibility();
                            playButton.setEnabled(true);
                            recordButton.setEnabled(true);
                        }

                        @Override
                        public void onUpdate() {
                            // Not required.
                        }
                    });
                }
            }
        });

        recordButton = findViewById(R.id.record_button);
        recordButton.setImageResId(R.drawable.game_mic_selector);
        recordButton.setRecorderWavColor(R.color.mic_recorder_green_wav_color);
        // Tap and long press both toggle recording. The long-click handler returns true to consume
        // the event, so a long press does not also trigger the click.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleRecording();
            }
        });

        recordButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                toggleRecording();
                return true;
            }
        });

        soundPlayer = new SoundPlayer(this);
        playButton = findViewById(R.id.play_button);
        favButton = view.findViewById(R.id.fav_button);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replays the user's last recording from the practice speech path, or shows a
                // toast when no file was written yet.
                if (!isRecording() && !soundPlayer.isPlaying()) {
                    File userPracticeSpeech = new File(AppDirectoryPath.USER_PRACTICE_SPEECH_PATH);
                    if (userPracticeSpeech.exists()) {
                        if (summaryTracker != null) {
                            summaryTracker.onUserPlaybackButtonPress();
                        }
                        soundPlayer.playSound(userPracticeSpeech, new SoundPlayer.SoundPlayerCallback() {
                            @Override
                            public void onStart() {
                                if (screenStopped) {
                                    return;
                                }
                                updateButtonVisibility();
                            }

                            @Override
                            public void onFinished() {
                                if (screenStopped) {
                                    return;
                                }
                                updateButtonVisibility();
                            }

                            @Override
                            public void onUpdate() {
                                // Not required.
                            }
                        });
                    } else {
                        AlertUtils.showShortToast("No voice recorded");
                    }
                }
            }
        });

        TextView watchPeoplePractice = findViewById(R.id.watch_people_practice);
        // The "youglish" remote-config flag controls the link; a missing config hides it.
        // INVISIBLE keeps its space.
        boolean isYouglishEnabled = mFirebaseRemoteConfig != null && mFirebaseRemoteConfig.getBoolean("youglish");
        watchPeoplePractice.setVisibility(isYouglishEnabled ? View.VISIBLE : View.INVISIBLE);
        watchPeoplePractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the same word to the video screen under the same extra key this screen
                // reads.
                Intent youglishIntent = new Intent(UserSearchWordScreen.this, UserSearchWordYouglishScreen.class);
                youglishIntent.putExtra("search.word.key", searchWord);
                startActivity(youglishIntent);
                trackYouglishPress();
            }
        });

        // Read once here; paywallLocked is its inverse and drives the hidden state of the banner
        // for the rest of the screen's life.
        boolean paywallEnabled = paywallHelper.isEnabled();

        paywallUpgradeLayout = findViewById(R.id.paywall_upgrade_layout);
        paywallLocked = !paywallEnabled;
        paywallUpgradeLayout.setVisibility(View.GONE);
        paywallBanner = findViewById(R.id.paywall_banner);
        bannerLayout = findViewById(R.id.banner_layout);
        // Hidden until a result arrives, at which point updatePaywallBanner shows it if the
        // paywall is enabled.
        bannerLayout.setVisibility(paywallLocked ? View.GONE : View.INVISIBLE);

        bannerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpgradeScreen();
            }
        });

        // The popup is only wired when the paywall is enabled. Title, subtitle and button text are
        // captured as finals so both button handlers report the same values.
        if (paywallEnabled) {
            final String title = paywallHelper.getTitle();
            final String subtitle = paywallHelper.getSubtitleText();
            final String buttonText = paywallHelper.getContinueButtonText();

            ((TextView) findViewById(R.id.paywall_pp_title)).setText(title);
            ((TextView) findViewById(R.id.paywall_pp_description)).setText(subtitle);
            ((TextView) findViewById(R.id.paywall_button_text)).setText(buttonText);

            TextView cancelButton = findViewById(R.id.paywall_pp_cancel);
            final String cancelText = paywallHelper.getCancelButtonText();
            // Underlines the whole cancel text, from 0 to its length.
            SpannableString content = new SpannableString(cancelText);
            content.setSpan(new UnderlineSpan(), 0, cancelText.length(), 0);
            cancelButton.setText(content);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackPaywallPopupShown("Cancel", title, subtitle, buttonText);
                    setPaywallVisible(false);
                }
            });

            findViewById(R.id.paywall_pp_button_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackPaywallPopupShown("Continue", title, subtitle, buttonText);
                    openUpgradeScreen();
                    setPaywallVisible(false);
                }
            });

            RelativeLayout boxLayout = findViewById(R.id.box_layout);
            RelativeLayout topNavLayout = findViewById(R.id.top_nav_layout);

            // A tap on the top bar while the popup is open goes through the cancel button, so the
            // "Cancel" event is tracked exactly as for a direct tap.
            topNavLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (paywallUpgradeLayout.getVisibility() == View.VISIBLE) {
                        cancelButton.performClick();
                    }

                }
            });
            // Same dismissal through the cancel button for taps on the content box.
            boxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (paywallUpgradeLayout.getVisibility() == View.VISIBLE) {
                        cancelButton.performClick();
                    }

                }
            });
        }
        // Sets the initial enabled state and mic icon before any recording exists.
        updateButtonVisibility();

        // Trigger a click on the content view after a short delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                contentView.performClick();
            }
        }, 500);

        // Handle the first hint only once.
        if (!tutorialTracker.isAskElsaHintShown(0)) {
            // Mark the first hint as shown after a 700ms delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (screenStopped) {
                        return;
                    }
                    tutorialTracker.onAskElsaHintShown(0);
                }
            }, 700);
        }
    }

    /**
     * First resets the text to a plain spannable copy of searchWord, so earlier colours are
     * removed even when the result has no phonemes. Each phoneme's end index is inclusive, so a
     * phoneme spanning 2..4 colours characters 2, 3 and 4 through the exclusive end 5. Phonemes
     * outside the text or with NO_SCORE are skipped.
     */
    private void highlightPhonemes(SpeechRecorderResult result) {
        contentView.setText(searchWord, TextView.BufferType.SPANNABLE);
        Spannable spannable = (Spannable) contentView.getText();
        //If phoneme list is empty, show error message
        if (result.getPhonemes() == null || result.getPhonemes().isEmpty()) {
            AlertUtils.showShortToast("ELSA couldn't hear you well enough. Could you try again?");
            return;
        }

        //Update phoneme in content view
        int textLength = contentView.getText().length();
        for (Phoneme phoneme : result.getPhonemes()) {
            if (phoneme.getStartIndex() >= 0 && phoneme.getStartIndex() < textLength
                    && phoneme.getEndIndex() >= 0 && phoneme.getEndIndex() < textLength
                    && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                spannable.setSpan(new ForegroundColorSpan(getResources().getColor(phoneme.getScoreType().getColor())), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Shown only after a scored attempt; resetState hides it again when the next recording starts.
     */
    private void setupFavButton() {
        favButton.setVisibility(View.VISIBLE);
        favButton.setOnClickListener(new UserSearchWordClickListener(this));
    }

    /**
     * Empties the practice speech directory so files from a previous session are not replayed.
     */
    private void clearPracticeDirectory() {
        FileUtils.clearDirectory(AppDirectoryPath.SPEECH_PRACTICE_DIRECTORY);
    }

    /**
     * Users who are logged out go to sign-in with the upgrade flag set instead of the purchase
     * screen. A missing preference store counts as logged in.
     */
    private void openUpgradeScreen() {
        Preference pref = GlobalContext.get(GlobalContext.PREFS);
        boolean loggedOut = pref != null && !pref.getUserSessionInfo().isUserLoggedIn();

        if (loggedOut) {
            Intent startIntent = new Intent(this, SignInSignUpScreenActivity.class);
            startIntent.putExtra("upgrade.to.pro", true);
            startIntent.putExtra("sign.in.screen.key", false);
            startIntent.putExtra("is.onboarding.game", false);
            startActivity(startIntent);
            return;
        }

        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        Map<String, Object> mParams = new HashMap<>();
        mParams.put("Screen", "Elsa Dictionary Game Screen");
        analyticsTracker.recordEventWithParams(AnalyticsEvent.GET_ELSA_PRO_BUTTON_PRESS, mParams);
        Intent startIntent = new Intent(this, UnlockElsaProScreen.class);
        startIntent.putExtra("from.screen", "Edit Profile Screen");
        startActivity(startIntent);
    }

    /**
     * A null calculator, before any result or after a reset, counts as no error.
     */
    private boolean hasScoreError() {
        return scoreCalculator != null && scoreCalculator.isShowErrorNotice();
    }

    /**
     * While recording, a stop is honoured only after the recorder has left both its checking and
     * just-started phases, and the record button stays disabled until a later refresh. Otherwise
     * any playback is stopped, and the paywall either shows its popup instead of recording or the
     * screen is reset and a new stream is requested.
     */
    private void toggleRecording() {
        if (isRecording()) {
            if (!recorderHelper.isRecorderChecking() && !recorderHelper.isRecordingJustStarted()) {
                gameScreenHelper.onUserStoppedRecording(searchWord);
                recordButton.setEnabled(false);
            }
        } else {
            //Immediately stop sound player
            if (soundPlayer.isPlaying()) {
                soundPlayer.onStop();
            }

            if (paywallHelper.shouldShowPaywall()) {
                setPaywallVisible(true);
            } else {
                scorePercentageLayout.setVisibility(View.INVISIBLE);
                AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (analyticsTracker != null) {
                    analyticsTracker.recordAskElsaPracticeScreenEvent(searchWord);
                }
                resetState();
                gameScreenHelper.getStreamIdAndStartRecording(searchWord);
            }
        }
    }

    /**
     * Drops the previous result and calculator so the tap dialog and score checks see no stale
     * data. It then hides the favourite button, returns the banner to its hidden state and
     * restores plain text.
     */
    private void resetState() {
        playButton.setEnabled(false);
        scoreCalculator = null;
        lastSpeechResult = null;
        favButton.setVisibility(View.GONE);
        bannerLayout.setVisibility(paywallLocked ? View.GONE : View.INVISIBLE);
        updateButtonVisibility();
        resetContent();
    }

    /**
     * Stops recording with a true flag and records a "Quit" question event before stopping sound
     * and finishing. Both the back button and the system back key come through here.
     */
    private void quitScreen() {
        gameScreenHelper.stopRecording(true);
        summaryTracker.trackQuestionPlayedEvent("Quit");
        soundPlayer.onStop();
        finish();
    }

    @Override
    public void onBackPressed() {
        quitScreen();
    }

    private void resetContent() {
        contentView.setText(searchWord);
    }

    /**
     * The recorder's checking phase counts as recording, so playback and bookmarking are blocked
     * while it runs too.
     */
    private boolean isRecording() {
        return recorderHelper.isRecording() || recorderHelper.isRecorderChecking();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The order matters: onSpeechResult builds the new scoreCalculator that the summary tracker
     * reads right after. The error code comes from the launching intent's "error.code" extra.
     */
    @Override
    public void onStreamFinished(SpeechRecorderResult result) {
        paywallHelper.onStreamFinished();
        gameScreenHelper.stopRecording(false);
        onSpeechResult(result);
        summaryTracker.onStreamFinished(gameScreenHelper.getStreamInitInfo(searchWord), searchWord, scoreCalculator, result, getIntent().getStringExtra("error.code"), gameScreenHelper.getAverageUploadSpeed());
    }

    @Override
    public void onStreamFailed(boolean isNetworkError) {
        // Not required.
    }

    /**
     * Only refreshes the buttons and returns false.
     */
    @Override
    public boolean onTimeOut(boolean isFreeSpeech) {
        updateButtonVisibility();
        return false;
    }

    /**
     * Creates summaryTracker and paywallHelper and computes searchWord before initViews, since
     * initViews uses all of them. Any pending voice result is processed only after the views
     * exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        summaryTracker = new GameSummaryTracker(currentGame());
        new DictionaryHelper(this, summaryTracker);
        customListId = String.valueOf(System.currentTimeMillis());
        paywallHelper = new DictionaryPaywallHelper(this, GlobalContext.get(GlobalContext.PREFS));
        setContentView(R.layout.activity_user_search_word_screen);
        addedToStudySetLayout = findViewById(R.id.ll_added_to_study_set);
        addedToStudySetText = findViewById(R.id.tv_added_study_set);
        DotProgressBar progressBar = findViewById(R.id.dot_progress_bar);
        progressBar.init(R.color.black);
        String transcriptString = getIntent().getStringExtra("transcript.details.ask.elsa");
        translation = getIntent().getStringExtra("translation.definition.details.dictionary");
        getIntent().getBooleanExtra("is.dictionary.word", true);
        long queryTime = getIntent().getLongExtra("query.time", -1);
        long downloadTime = getIntent().getLongExtra("download.time", -1);

        Type transcriptType = new TypeToken<List<TranscriptArpabet>>() {
        }.getType();
        // Parses the transcript JSON with Gson into a list; an empty or missing extra leaves
        // transcript null.
        transcript = StringUtils.isNullOrEmpty(transcriptString) ? null : (List<TranscriptArpabet>) GsonFactory.fromJson(transcriptString, transcriptType);
        if (transcript == null) {
            searchWord = getIntent().getStringExtra("search.word.key");
        } else {
            // Appends each non-empty entry text plus a space, so "good" and "morning" give "good
            // morning " with a trailing space. If every text is empty, the plain search-word extra
            // is used instead.
            StringBuilder transcriptArpabet = new StringBuilder();
            for (TranscriptArpabet arpabet : transcript) {
                if (!StringUtils.isNullOrEmpty(arpabet.getText())) {
                    transcriptArpabet.append(arpabet.getText()).append(" ");
                }
            }
            searchWord = !StringUtils.isNullOrEmpty(transcriptArpabet.toString()) ? transcriptArpabet.toString() : getIntent().getStringExtra("search.word.key");
        }
        summaryTracker.updateDictionaryValues(searchWord, downloadTime, queryTime);
        // A result handed over from dictionary voice input; it is processed and then cleared from
        // GlobalContext further down so it is not replayed.
        this.lastSpeechResult = GlobalContext.get(GlobalContext.DICTIONARY_VOICE_INPUT_RESULT);
        initViews(findViewById(android.R.id.content));

        // Recording permissions are requested 200 ms after creation, and granting and rejecting
        // both call onResume to refresh the button state.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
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

        if (lastSpeechResult != null) {
            onSpeechResult(lastSpeechResult);
            GlobalContext.bind(GlobalContext.DICTIONARY_VOICE_INPUT_RESULT, null);
        }

    }

    /**
     * Clears the custom-list values shared through GlobalContext so a later screen does not pick
     * them up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_PHRASE, null);
        GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null);
    }

    /**
     * Clears the stopped flag before refreshing so updateButtonVisibility is not skipped. The null
     * check covers any call that comes before initViews has created the helper.
     */
    @Override
    public void onResume() {
        super.onResume();
        screenStopped = false;
        updateButtonVisibility();
        if (gameScreenHelper != null) {
            gameScreenHelper.onActivityResume();
        }
    }

    /**
     * The flag makes sure the helper's stop hook runs once per stop, even if onStop is called
     * again before onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        soundPlayer.onStop();
        if (!screenStopped) {
            screenStopped = true;
            gameScreenHelper.onActivityStop();
        }
    }

    /**
     * When enabled, the banner shows the helper's text and takes the place of the hints view;
     * otherwise it returns to its hidden state.
     */
    private void updatePaywallBanner() {
        boolean paywallEnabled = paywallHelper.isEnabled();
        if (paywallEnabled) {
            paywallBanner.setText(paywallHelper.getBannerText());
            bannerLayout.setVisibility(View.VISIBLE);
            hintsView.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(paywallLocked ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * Builds a new SpannableString from searchWord. It underlines each decoded word unless there
     * is a score error, then colours every scored phoneme from the calculator: black on a score
     * error, otherwise green, warning colour or red by score type. It does nothing without a word
     * or calculator.
     */
    private void applyWordFeedback() {
        if (StringUtils.isNullOrEmpty(searchWord) || scoreCalculator == null) {
            return;
        }

        int wordLength = searchWord.length();
        SpannableString spannableString = new SpannableString(searchWord);
        if (lastSpeechResult != null && !hasScoreError()) {
            List<WordFeedbackResult> feedbackResult = lastSpeechResult.getWordFeedbackResults();
            for (WordFeedbackResult item : feedbackResult) {
                if (item.isDecoded()) {
                    // The inclusive end index becomes an exclusive end clamped to the text: with
                    // length 5, an end of 7 gives 5 and an end of 2 gives 3.
                    int end = item.getEndIndex() >= wordLength ? wordLength : item.getEndIndex() + 1;
                    spannableString.setSpan(new UnderlineSpan(), item.getStartIndex(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        List<Phoneme> phonemes = scoreCalculator.getFullPhonemesWithResult();
        for (Phoneme phoneme : phonemes) {
            if (phoneme.getStartIndex() >= 0 && phoneme.getStartIndex() < wordLength
                    && phoneme.getEndIndex() >= 0 && phoneme.getEndIndex() < wordLength
                    && phoneme.getScoreType() != PhonemeScoreType.NO_SCORE) {
                int indicatorColor;
                if (hasScoreError()) {
                    indicatorColor = getResources().getColor(R.color.black);
                } else if (phoneme.getScoreType() == PhonemeScoreType.NORMAL) {
                    indicatorColor = getResources().getColor(R.color.darker_green);
                } else if (phoneme.getScoreType() == PhonemeScoreType.WARNING) {
                    indicatorColor = getResources().getColor(R.color.color_speak_almost);
                } else {
                    indicatorColor = getResources().getColor(R.color.red);
                }
                spannableString.setSpan(new ForegroundColorSpan(indicatorColor), phoneme.getStartIndex(), phoneme.getEndIndex() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        contentView.setText(spannableString);
    }

    /**
     * Only hides, never shows. The dot progress goes once recording ends, and hints are hidden
     * while recording, on the first attempt or after hint 6.
     */
    private void updateHintVisibility() {
        if (screenStopped) {
            return;
        }

        if (!isRecording()) {
            dotProgressLayout.setVisibility(View.GONE);
        }
        if (isRecording() || (attemptCount <= 1) || tutorialTracker.isAskElsaHintShown(6)) {
            hintsView.setVisibility(View.GONE);
        }
    }

    /**
     * The shared refresh after recording, playback and timeouts. The mic icon follows the
     * recording state, recording is blocked during playback, the mic is hidden while the recorder
     * checks, and playback is blocked while either is active.
     */
    @Override
    public void updateButtonVisibility() {

        if (screenStopped) {
            return;
        }

        updateHintVisibility();
        boolean recording = isRecording();
        boolean playing = soundPlayer.isPlaying();

        recordButton.setImageRes(recording ? R.drawable.game_mic_recording_selector : R.drawable.game_mic_selector);
        recordButton.setEnabled(!playing);
        recordButton.setVisibility(recorderHelper.isRecorderChecking() ? View.GONE : View.VISIBLE);

        playButton.setEnabled(!recording && !playing);
        showAskElsaHints(recording, playing);
    }

    /**
     * Returns early without a network connection and ignores the press while recording or playing.
     * customListId is set in onCreate, so the error branch covers only an empty id; "Bookmark" is
     * tracked whenever the dialog path is reached.
     */
    public void onBookmarkClicked(View v) {
        if (!NetworkUtils.isNetworkAvailable(true)) {
            return;
        }
        if (!isRecording() && !soundPlayer.isPlaying()) {
            if (StringUtils.isNullOrEmpty(customListId)) {
                AlertUtils.showToast(getString(R.string.something_went_wrong));
            } else {
                gameScreenHelper.showCustomListDialog(gameScreenHelper, customListId, searchWord, new StudySetDialogCallback(this));
            }
            trackExerciseScreenAction("Bookmark");
        }
    }

    /**
     * After a new list is created successfully, the dialog is closed and the list is put first.
     * The finish event and a confirmation are shown only if the list contains this word's id; the
     * name is quoted when present. The shared list value is cleared for this request code whatever
     * the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CustomListDialog.REQUEST_CODE_CREATE_LIST) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                if (gameScreenHelper != null) {
                    gameScreenHelper.dismissCustomListDialog();
                    CustomList newCustomList = GlobalContext.get(GlobalContext.CUSTOM_LIST_POP_UP);
                    if (newCustomList != null && gameScreenHelper.getCustomLists() != null) {
                        gameScreenHelper.getCustomLists().add(0, newCustomList);
                        if (newCustomList.getPhraseIds().contains(String.valueOf(customListId))) {
                            trackExerciseCustomListFinishAction();
                            String listName = newCustomList.getName();
                            String statusMessage = StringUtils.isNullOrEmpty(listName) ? getString(R.string.added_to_your_study_set) : getString(R.string.added_to, "\"" + listName + "\"");
                            showStatusMessage(statusMessage);
                        }
                    }
                }
            }
            GlobalContext.bind(GlobalContext.CUSTOM_LIST_POP_UP, null);
        }
    }

    /**
     * Reports the "Finish" action of the custom-list popup; it is skipped when no analytics
     * tracker is registered.
     */
    protected void trackExerciseCustomListFinishAction() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> mParams = new HashMap<>();
            mParams.put("Button Pressed", "Finish");
            analyticsTracker.recordEventWithParams(AnalyticsEvent.EXERCISE_SCREEN_CUSTOM_LIST_POPUP_ACTION, mParams);
        }
    }

    /**
     * Sends an exercise-screen action event, adding the button name only when it is non-empty.
     */
    private void trackExerciseScreenAction(String buttonPressed) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            if (!StringUtils.isNullOrEmpty(buttonPressed)) {
                params.put("Button Pressed", buttonPressed);
            }
            analyticsTracker.recordEventWithParams(AnalyticsEvent.EXERCISE_SCREEN_ACTION, params);
        }
    }

    /**
     * Marks the user as a video watcher in the user properties, then records the button press.
     */
    private void trackYouglishPress() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("isVideoWatcher", true);
            analyticsTracker.updateUserProperties(params);
            analyticsTracker.recordEvent(AnalyticsEvent.YOUGLISH_BUTTON_PRESSED);
        }
    }
}
