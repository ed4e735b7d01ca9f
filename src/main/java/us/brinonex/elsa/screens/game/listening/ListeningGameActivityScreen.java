/*
 * Runs a lesson of two-option listening exercises. The player either hears the target audio and
 * picks the matching sentence, or reads the target sentence and picks the matching recording.
 * onCreate parses the lesson JSON and calls nextQuestion, which shows a prompt screen and then an
 * options screen for each exercise; after the last one it calls onGameFinished. Checking an answer
 * records a score, plays feedback and then flips both cards to reveal the results, and the end of
 * the flip shows the continue button. At the end the scores are posted to the user server, and
 * goToScoreScreen updates local and global score state before opening the score screen.
 */
package us.brinonex.elsa.screens.game.listening;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.analytics.ServerRequestEventTracker;
import us.brinonex.elsa.api.content.server.model.Exercise;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.api.content.server.model.ListeningContent;
import us.brinonex.elsa.api.content.server.model.ListeningContentItem;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.LessonScore;
import us.brinonex.elsa.api.user.server.model.post.Scores;
import us.brinonex.elsa.api.user.server.model.receive.lesson.ServerComputedScore;
import us.brinonex.elsa.api.user.server.model.receive.lesson.SkillScore;
import us.brinonex.elsa.api.user.server.model.receive.state.UserState;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.game.FinishedGameData;
import us.brinonex.elsa.game.Game;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.game.QuestionType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.score.GlobalScoreHandler;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.SignUpScreenShowHelper;
import us.brinonex.elsa.screens.game.base.GameBaseActivity;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.screens.game.helper.InfluencerIntroOutroHelper;
import us.brinonex.elsa.screens.game.result.GameScoreScreen;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.helper.UserStateHandler;
import us.brinonex.elsa.screens.home.coach.CoachHelper;
import us.brinonex.elsa.screens.widget.CardFlipAnimation;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;
import us.brinonex.elsa.utils.ViewUtils;

/**
 * Listening game: the player hears a sentence (or reads a word) and has to pick
 * the matching one of two options.
 */
public class ListeningGameActivityScreen extends ScreenBase implements CardFlipAnimation.AnimationEndedCallBack
{
    /**
     * May be null when the global context holds no tracker, so every analytics call in this class
     * checks it before recording.
     */
    private AnalyticsTracker analyticsTracker;

    /**
     * Never null once loadLessonData has run, because it falls back to an empty string when the
     * lesson has no difficulty level; goToScoreScreen passes it into FinishedGameData.
     */
    private String difficultyLevel = "";
    //Whether the lesson was started from the planet screen
    boolean fromPlanet;
    //Whether the lesson was started from the coach or the D0 initiative
    private boolean fromCoach, fromD0Initiative;
    //lesson id
    private String lessonId;
    //module id
    private String moduleId;
    //theme id
    private String themeId;
    //lesson content ids
    private List<Exercise> exercises;
    //folder path
    private String resourcePath;
    //Text view to show score
    private TextView scoreText;
    //Header pause button
    private ImageView pauseButton;
    //Overall lesson score
    private int score;
    //Current question index
    private int questionIndex;
    //Dot color indicators
    private ArrayList<ImageView> dotIndicators;
    //Whether an option can be selected, false while an option sound is playing
    private boolean canAnswer = true;
    //1, if the first option is selected, 2 if the second option selected
    private int selectedOption;
    //1, if the first option revealed, 2 if the second option revealed
    private int revealedOption;
    //Scores
    private List<Scores> scores;
    //Holds the question answer result whether it was correct or wrong
    private Map<Integer, Boolean> answerResults;
    //Sound player
    private SoundPlayer soundPlayer;
    //First screen layout with center sound button
    private RelativeLayout firstScreenLayout;
    //Second screen layout
    private RelativeLayout secondScreenLayout;
    //Description, just above option(s)
    private TextView description;
    //Wrong/correct feedback layout
    private RelativeLayout feedbackLayout;
    //Check button after the player make the choice
    private TextView checkButton;
    //Continue button to play the next question, it will be visible after the reveal finished
    private TextView continueButton;
    //Layout parent of the first option
    private RelativeLayout optionOneFace;
    //Layout parent of the second option
    private RelativeLayout optionTwoFace;
    //Layout parent of the first option - back
    private LinearLayout optionOneBackFace;
    //Layout parent of the second option - back
    private LinearLayout optionTwoBackFace;
    //Layout parent of the first option
    private RelativeLayout option1FlipLayout;
    //Layout parent of the second option
    private RelativeLayout option2FlipLayout;
    //Right wrong icons
    private ImageView rightWrongIcon1, rightWrongIcon2;
    //Number of tries on the current question
    private int tryCount;
    //Highest score on the current question
    private int highestScore;
    /**
     * Copied from LessonData so that each Game built in playAnswerFeedback can carry the lesson's
     * numeric id and parent module without reading the lesson data again.
     */
    private int lessonNumber;
    private int parentModuleId;

    /**
     * Parsed lesson JSON; onGameFinished reads its parent module and id again when it builds the
     * LessonScore sent to the server.
     */
    private LessonData lessonData;
    /**
     * Raw intent strings that are only forwarded to the level start event in onCreate;
     * goToScoreScreen declares a local float named percentage that shadows this field.
     */
    private String level;
    private String percentage;
    /**
     * Computed once in onCreate by getRecommendedBy and can be null when the intent has no such
     * extra; both trackers send "none" for a null or empty value.
     */
    private String recommendedBy = "";
    /**
     * Created first in onCreate because loadLessonData asks it for the intro audio URL; onStop
     * closes its view.
     */
    private InfluencerIntroOutroHelper introOutroHelper;

    /**
     * Reads the launch flags and ids from the intent, records the level start event and then loads
     * the lesson, so the start event is already recorded even when loading finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_game_screen);
        // Preferences can be absent from the global context, so the last played game type is only
        // stored when they exist, and it is stored as the audio-to-text type whatever the
        // exercises hold.
        Preference pref = GlobalContext.get(GlobalContext.PREFS);
        introOutroHelper = new InfluencerIntroOutroHelper(this);

        if (pref != null)
        {
            pref.updateLastPlayedGameType(GameType.LISTEN_AUDIO2TEXT.getGameType());
        }

        // An absent boolean extra reads as false and an absent string extra as null; these keys
        // must match the ones the launching screen puts.
        fromPlanet = getIntent().getBooleanExtra("is.from.planet", false);
        lessonId = getIntent().getStringExtra("lesson.id.key");
        moduleId = getIntent().getStringExtra("module.id.key");
        themeId = getIntent().getStringExtra("theme.id.key");
        percentage = getIntent().getStringExtra("percentage");
        level = getIntent().getStringExtra("level");
        fromCoach = getIntent().getBooleanExtra("is.from.coach", false);
        fromD0Initiative = getIntent().getBooleanExtra("is.from.d0.initiative", false);
        analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        // Must run after fromCoach and fromD0Initiative are read, because getRecommendedBy
        // branches on those two flags.
        recommendedBy = getRecommendedBy();

        if (analyticsTracker != null)
        {
            analyticsTracker.recordLevelStartEvent(moduleId, lessonId, percentage, level, recommendedBy);
        }

        loadLessonData();
    }

    /**
     * Load lesson data
     */
    @SuppressLint("UseSparseArrays")
    private void loadLessonData()
    {
        // Get the LessonData.
        String lessonDataContent = GlobalContext.get(GlobalContext.LESSON_DATA_HOLDER);
        // Get isOnBoarding key value from the intent.
        boolean isOnBoarding = getIntent().getIntExtra("is.onboarding.game.order.id", -1) != -1;
        // Convert the json to LessonData.
        lessonData = GsonFactory.get().fromJson(lessonDataContent, LessonData.class);

        // When parsing yields no lesson, a toast is shown and the activity finishes before any
        // view, list or player is set up; onResume, onPause and onStop check those fields for
        // null.
        if (lessonData == null)
        {
            AlertUtils.showToast(getString(R.string.game_fail_to_start_lesson));
            finish();

            return;
        }

        // Get the exercise list from lessonData.
        difficultyLevel = (lessonData.getDifficultyLevel() != null) ? lessonData.getDifficultyLevel() : "";
        // The exercise list drives everything later: its size sets the number of dots, the last
        // index ends the lesson, and the maximum score in goToScoreScreen is 200 per exercise.
        lessonNumber = lessonData.getId();
        parentModuleId = lessonData.getParentModule();
        exercises = lessonData.getExercises();
        // A lesson counts as onboarding when the intent carries an onboarding order id other than
        // -1. Onboarding lessons keep this empty base, so their resource path is the extra plus a
        // slash, and other lessons get the module base directory in front.
        String basePath = "";

        // If is not onboarding.
        if (!isOnBoarding)
        {
            // Set the base path.
            basePath = GameBaseActivity.MODULE_BASE_DIRECTORY;
        }

        // Build the resourcePath.
        resourcePath = basePath + getIntent().getStringExtra("resource.path") + "/";
        // Starts at -1 because showQuestionScreen increments it through resetQuestionState before
        // first use, so the first question shown is index 0.
        questionIndex = -1;
        score = 0;
        tryCount = 0;
        highestScore = 0;
        // Keyed by question index. A question has an entry only once its answer has been checked,
        // which is how highlightOption keeps the check button hidden on later taps.
        answerResults = new HashMap<>();
        // One player for the whole lesson, shared by the prompt, option recordings and feedback
        // sounds; its isPlaying state is what makes the click handlers ignore taps during
        // playback.
        soundPlayer = new SoundPlayer(this);

        firstScreenLayout = (RelativeLayout) findViewById(R.id.first_screen_layout);
        secondScreenLayout = (RelativeLayout) findViewById(R.id.second_screen_layout);
        pauseButton = (ImageView) findViewById(R.id.pause_button);
        scoreText = (TextView) findViewById(R.id.score);
        dotIndicators = new ArrayList<>();
        LinearLayout dotIndicatorLayout = (LinearLayout) findViewById(R.id.ll_dot_indicator);
        ImageView dotIndicator;

        // Builds one blank dot per exercise; showQuestionScreen turns the current dot white and
        // playAnswerFeedback turns it green or red. Example: 5 exercises give 5 dots, and every
        // dot but the first gets a 16 pixel left margin.
        for (int i = 0; i < exercises.size(); i++)
        {
            dotIndicator = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            if (i != 0)
            {
                params.setMargins(16, 0, 0, 0);
            }

            dotIndicator.setLayoutParams(params);
            dotIndicator.setImageResource(R.drawable.blank_dot_bg);
            dotIndicatorLayout.addView(dotIndicator);
            dotIndicators.add(dotIndicator);
        }

        // Must exist before any answer is checked, since recordScore appends to it and
        // onGameFinished posts the whole list.
        scores = new ArrayList<>();
        // With questionIndex at -1 and at least one exercise, this goes straight to
        // showQuestionScreen for index 0.
        nextQuestion();

        // Check for intro audio, if audio is present then show intro view.
        if (!StringUtils.isNullOrEmpty(introOutroHelper.getIntroAudioUrl(lessonId)))
        {
            // The intro overlay appears only when the helper returns an intro audio URL for this
            // lesson. Its completion callback does nothing, and the first question screen is built
            // before the overlay either way.
            introOutroHelper.showIntroView(lessonId, () -> {
                // Do nothing for now
            });
        }
    }

    /**
     * Get listening content
     */
    private ListeningContent getContent()
    {
        // Content of the exercise at questionIndex; this and the option getters need questionIndex
        // to be a valid index, or exercises.get throws.
        return getExercise().getListeningContent();
    }

    /**
     * Get exercise from the list
     */
    private Exercise getExercise()
    {
        return exercises.get(questionIndex);
    }

    /**
     * Get exercise id from the list
     */
    private int getExerciseId()
    {
        // Returns -1 when questionIndex is at or past the list size, and recordScore then skips
        // adding an entry.
        return (questionIndex < exercises.size()) ? exercises.get(questionIndex).getId() : -1;
    }

    /**
     * Get game type
     */
    private GameType getGameType()
    {
        // The type is read from the current exercise, so each prompt and options screen re-derives
        // its layout (speaker or word, sentence or sound options) from the exercise being played.
        return GameType.from(getExercise().getGameType());
    }

    /**
     * Go to the next question
     */
    private void nextQuestion()
    {
        // Advances while a later exercise exists. Example: with 5 exercises, questionIndex 3
        // passes (3 < 4) and index 4 is shown; at 4 the check fails and the lesson ends.
        if (questionIndex < exercises.size() - 1)
        {
            showQuestionScreen();
        }
        //Completed the lesson
        else
        {
            // Hides the last question's continue button, which showOptionsScreen assigned, once
            // the score request has been started and the progress dialog is up.
            onGameFinished();
            continueButton.setVisibility(View.GONE);
        }
    }

    /**
     * Highlight the selected option
     */
    private void highlightOption(boolean isWordA)
    {
        // isWordA true means option one was tapped. The check button stays hidden once
        // answerResults holds this question, so a tap after the check only changes colours.
        optionOneFace.setBackgroundResource(isWordA ? R.color.option_click_bg : R.color.white);
        optionTwoFace.setBackgroundResource(isWordA ? R.color.white : R.color.option_click_bg);
        checkButton.setVisibility(answerResults.containsKey(questionIndex) ? View.GONE : View.VISIBLE);

        // Background of the selected back layout.
        (isWordA ? optionOneBackFace : optionTwoBackFace).getBackground();

        // Back faces are visible only after the reveal flip. The tapped back face gets the click
        // colour. The other keeps its correct or wrong box when selectedOption differs from
        // revealedOption, and turns white otherwise. Example: option two was revealed and the
        // player now taps option one, so back face two stays coloured for option two's
        // correctness.
        optionOneBackFace.setBackgroundResource(isWordA ? R.color.option_click_bg :
                (selectedOption != revealedOption) ? ((getFirstOption().getIndex() == getContent().getCorrectIndex()) ?
                        R.drawable.correct_answer_box : R.drawable.wrong_answer_box) : R.color.white);
        optionTwoBackFace.setBackgroundResource(isWordA ?
                ((selectedOption != revealedOption) ? ((getSecondOption().getIndex() == getContent().getCorrectIndex()) ?
                        R.drawable.correct_answer_box : R.drawable.wrong_answer_box) : R.color.white) : R.color.option_click_bg);
    }

    /**
     * Track the answer and play the feedback sound
     */
    private void playAnswerFeedback(boolean isWrongAnswer, int result, RelativeLayout scoreLayout)
    {
        // Counts this check as a try and keeps its result; trackQuestionPlayed reads both below.
        // resetQuestionState clears them per question, so the first check on a question reports
        // one try and its own result.
        ++tryCount;
        highestScore = result;
        // The order id falls back to -1 and the topic id to an empty string when the intent extra
        // or the content holder is absent.
        int orderId = getIntent().getIntExtra("order.id.key", -1);
        String topicId = (GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null) ? GlobalContext.get(GlobalContext.CONTENT_HOLDER).
                getTopicIdFromModuleId(moduleId) : "";
        // Describes the current exercise for analytics and the game summary; the question type is
        // always the normal question type here.
        Game game = new Game(moduleId, lessonId, themeId, orderId, getGameType(), QuestionType.NORMAL_QUESTION, "",
                null, parentModuleId, lessonNumber, topicId);
        // The two option sentences joined into one label, shared by the question-played event, the
        // game summary and, in showQuitDialog, the quit events.
        String currentSentence = "Option 1 : " + getFirstOption().getSentence() + ", Option 2 : " + getSecondOption().getSentence();
        // "Forward" marks a checked answer; showQuitDialog sends the same event with "Quit"
        // instead.
        trackQuestionPlayed(currentSentence, game.getQuestionType().toString(),
                game.getGameType().getGameType(), "Forward");
        GameSummaryTracker gameSummaryTracker = new GameSummaryTracker(game);
        gameSummaryTracker.onListeningGameFinished(currentSentence, result, questionIndex);

        int answerVoice;

        // Wrong answers
        if (isWrongAnswer)
        {
            // Both branches colour the dot from answerResults, which the check handler filled just
            // before this call, so the dot is green exactly when the answer was right; only the
            // feedback sound differs by branch.
            answerVoice = R.raw.incorrect_answer;
            // Green or red dot on the top
            dotIndicators.get(questionIndex).setImageResource(answerResults.get(questionIndex) ? R.drawable.green_dot_bg : R.drawable.red_dot_bg);
        }
        else
        {
            answerVoice = R.raw.correct_answer;
            dotIndicators.get(questionIndex).setImageResource(answerResults.get(questionIndex) ? R.drawable.green_dot_bg : R.drawable.red_dot_bg);
        }

        // Stops any prompt or option audio still playing so that the isPlaying check below lets
        // the feedback sound start.
        soundPlayer.onStop();

        if (!soundPlayer.isPlaying())
        {
            // The callback drives the reveal. The selected option shakes when a wrong-answer sound
            // starts, and only when the sound finishes are the cards reset and flipped, the
            // selected option revealed and answering re-enabled.
            SoundPlayer.SoundPlayerCallback soundPlayerCallback = new SoundPlayer.SoundPlayerCallback()
            {

                @Override
                public void onStart()
                {
                    //Shake the wrong option
                    if (isWrongAnswer)
                    {
                        // scoreLayout is the front face of the selected option, passed in by the
                        // check handler.
                        YoYo.with(Techniques.Shake).playOn(scoreLayout);
                    }
                }

                @Override
                public void onUpdate()
                {
                }

                @Override
                public void onFinished()
                {
                    //Show next question
                    showNextQuestion();
                    // Reveal the result of the selected option.
                    revealOption(selectedOption);
                    // Unlocks option taps that an option recording's start callback may have
                    // locked in text-to-audio mode.
                    canAnswer = true;
                }
            };

            // Played as a system sound; the flow continues from the callback's onFinished, not
            // from this call.
            soundPlayer.playSound(answerVoice, SoundPlayer.SoundType.SYSTEM_SOUND, soundPlayerCallback);
        }
    }

    /**
     * Reset the options screen a short time after the answer is shown
     */
    private void showNextQuestion()
    {
        //A few milliseconds after the answer is shown
        new Handler().postDelayed(new Runnable()
        {
            // Runs 600 ms after being posted, so the feedback layout stays on screen briefly
            // before it is hidden and both cards flip to their back faces.
            @Override
            public void run()
            {
                //1. Hide feedback layout
                feedbackLayout.setVisibility(View.GONE);
                //2. Show the correct description text
                description.setVisibility(View.VISIBLE);
                // Replaces the which-word or which-sound prompt with the notice-the-difference
                // text shown while the results are revealed.
                description.setText(getResources().getString(R.string.notice_the_diff));
                //3. Put new score on the header
                scoreText.setText(String.valueOf(score));
                //4. Flip back
                flipCard(R.id.option_1_flip_layout, R.id.option_one_primary_face, R.id.option_one_secondary_face);
                // Both cards flip together, and the end of each flip calls animationEnd, which
                // shows the continue button.
                flipCard(R.id.option_2_flip_layout, R.id.option_two_primary_face, R.id.option_two_secondary_face);
                // Re-enables the option taps that the check handler disabled, so the player can
                // tap either revealed option, for example to hear its recording in text-to-audio
                // mode.
                option1FlipLayout.setClickable(true);
                option2FlipLayout.setClickable(true);
            }
        }, 600);
    }

    /**
     * Show flip front-back animation
     */
    private void flipCard(int layoutId, int viewId, int animationViewId)
    {
        // The three ids name the animated container, its front face and its back face, looked up
        // fresh on each call.
        View flipView = findViewById(layoutId);
        View frontView = findViewById(viewId);
        View backView = findViewById(animationViewId);

        // The activity is passed as the end callback, so animationEnd runs once each flip has
        // finished.
        CardFlipAnimation flipAnimation = new CardFlipAnimation(frontView, backView, this);

        // When the front face is already hidden, the animation is reversed before it starts;
        // otherwise it runs in its default direction.
        if (frontView.getVisibility() == View.GONE)
        {
            flipAnimation.reverse();
        }

        flipView.startAnimation(flipAnimation);
    }

    @Override
    public void animationEnd()
    {
        // Called once for each finished card flip, so the two flips in showNextQuestion set the
        // same visibility twice.
        continueButton.setVisibility(View.VISIBLE);
    }

    @Override
    public String getScreenIdentifier()
    {
        return "Elsa Listening Game Screen";
    }

    /**
     * Record the score of the current exercise
     */
    private void recordScore(int score)
    {
        // Appends one Scores entry for the current exercise: its id, the points earned (200 or 0
        // from the check handler) and 200, the amount a correct answer adds; every remaining field
        // is null. Nothing is added when the exercise id is -1.
        int exerciseId = getExerciseId();

        if (exerciseId != -1 && scores != null)
        {
            scores.add(new Scores(exerciseId, score, 200, null, null, null, null,
                    null, null, null, null, null, null, null,
                    null, null, null, null, null));
        }
    }

    /**
     * Load word image
     */
    private void loadWordImage(ImageView imageView, File file)
    {
        // Only an existing file is loaded, through Glide as a file URI, with the question-mark
        // drawable passed alongside; otherwise the image view is left as it was.
        if (file.exists())
        {
            ViewUtils.setGlideImageForFragment(this, imageView,
                    Uri.parse("file://" + file.getAbsolutePath()), R.drawable.question_mark_tapped);
        }
    }

    /**
     * Get first option
     */
    private ListeningContentItem getFirstOption()
    {
        // Option one is item 0 and option two item 1 of the content items, so every exercise's
        // listening content needs at least two items.
        return getContent().getItems().get(0);
    }

    /**
     * Get second option
     */
    private ListeningContentItem getSecondOption()
    {
        return getContent().getItems().get(1);
    }

    /**
     * On back pressed.
     */
    @Override
    public void onBackPressed()
    {
        // Back never closes the screen directly: it opens the quit confirmation and stops any
        // audio while the dialog is up.
        showQuitDialog();

        // If sound player is not null then stop the player.
        if ( soundPlayer != null )
        {
            soundPlayer.onStop();
        }
    }

    /**
     * Show quit dialog
     */
    private void showQuitDialog()
    {
        // On yes, the current question is reported as played with the Quit action, a level-quit
        // event is sent, and the lesson session handler closes the lesson and shows the next
        // screen. On no, the game continues unchanged. The option sentences are read from the
        // current exercise, so this needs a valid questionIndex.
        AlertUtils.showYesNoDialog(ListeningGameActivityScreen.this,
                getResources().getString(R.string.test_quit_confirmation_title),
                getResources().getString(R.string.test_quit_confirmation_description),
                new AlertUtils.YesNoCallBack()
                {
                    @Override
                    public void onYesButtonPress()
                    {
                        // Parameters to record in case of level quit.
                        if (analyticsTracker != null)
                        {
                            String currentSentence = "Option 1 : " + getFirstOption().getSentence() +
                                    ", Option 2 : " + getSecondOption().getSentence();
                            trackQuestionPlayed(currentSentence, QuestionType.NORMAL_QUESTION.toString(),
                                    getGameType().getGameType(), "Quit");
                            trackQuit(currentSentence);
                        }

                        LessonSessionHandler.quitAndShowNextScreen(ListeningGameActivityScreen.this);
                    }

                    @Override
                    public void onNoButtonPress()
                    {
                    }
                });
    }

    /**
     * Show question screen
     */
    private void showQuestionScreen()
    {
        // Advances questionIndex and clears the per-question counters before any view below reads
        // the current exercise or its dot.
        resetQuestionState();
        firstScreenLayout.setVisibility(View.VISIBLE);
        secondScreenLayout.setVisibility(View.GONE);

        //Click on the header quit button
        pauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showQuitDialog();
            }
        });

        // Prompt-screen views are looked up on every question; the speaker and word swap places
        // depending on the exercise type.
        FrameLayout centerLayout = (FrameLayout) findViewById(R.id.center_layout);
        ImageView speakButton = (ImageView) findViewById(R.id.speaker_button_1);
        TextView word = (TextView) findViewById(R.id.word);

        //When audio => text show speaker button. Otherwise show the word instead
        if (getGameType() == GameType.LISTEN_AUDIO2TEXT)
        {
            // In audio-to-text mode only the speaker is shown. In text-to-audio mode the speaker
            // is hidden but keeps its space, and the word shows the correct item's sentence, or
            // empty text when that sentence is missing.
            speakButton.setVisibility(View.VISIBLE);
            word.setVisibility(View.GONE);
        }
        else
        {
            speakButton.setVisibility(View.INVISIBLE);
            word.setText((getContent() != null && getContent().getCorrectListeningContent() != null
                    && !StringUtils.isNullOrEmpty(getContent().getCorrectListeningContent().getSentence())) ?
                    getContent().getCorrectListeningContent().getSentence() : "");
            word.setVisibility(View.VISIBLE);
        }

        //Put white color on the dot indicator
        dotIndicators.get(questionIndex).setImageResource(R.drawable.white_dot_bg);
        // Refreshes the header score, which only changes after correct checks or a server
        // response.
        scoreText.setText(String.valueOf(score));

        // In either mode, tapping the center plays the correct item's audio, and only the end of
        // that playback opens the options screen. Taps during playback are ignored, and a missing
        // audio file means nothing happens.
        centerLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (soundPlayer.isPlaying())
                {
                    return;
                }

                SoundPlayer.SoundPlayerCallback soundPlayerCallback = new SoundPlayer.SoundPlayerCallback()
                {
                    @Override
                    public void onStart()
                    {
                    }

                    @Override
                    public void onUpdate()
                    {
                    }

                    @Override
                    public void onFinished()
                    {
                        showOptionsScreen();
                    }
                };

                // The audio path falls back to empty text when the content, its correct item or
                // the path is missing.
                String mainFileName = (getContent() != null && getContent().getCorrectListeningContent() != null
                        && !StringUtils.isNullOrEmpty(getContent().getCorrectListeningContent().getAudioPath())) ?
                        getContent().getCorrectListeningContent().getAudioPath() : "";
                File file = new File(resourcePath + mainFileName);

                if (file.exists())
                {
                    soundPlayer.playSound(file, soundPlayerCallback);
                }
            }
        });
    }

    /**
     * Reset question state details.
     */
    private void resetQuestionState()
    {
        // Called once per question from showQuestionScreen, so tryCount and highestScore always
        // describe the question at the new index.
        questionIndex++;
        tryCount = 0;
        highestScore = 0;
    }

    /**
     * Show options screen
     */
    private void showOptionsScreen()
    {
        // Swaps to the options screen and clears the previous choice, so the check handler does
        // nothing until an option is tapped.
        firstScreenLayout.setVisibility(View.GONE);
        secondScreenLayout.setVisibility(View.VISIBLE);
        selectedOption = 0;
        final FrameLayout wordLayout = (FrameLayout) findViewById(R.id.word_layout);
        wordLayout.setVisibility(View.VISIBLE);

        // Views are looked up again and fields such as description, checkButton and the card faces
        // are reassigned here, so code using those fields (highlightOption, showNextQuestion,
        // onResume) depends on this screen having been shown at least once.
        ImageView speakerButton = (ImageView) findViewById(R.id.speaker_button);
        TextView wordButton = (TextView) findViewById(R.id.word_button);
        description = (TextView) findViewById(R.id.description);
        TextView optionOne = (TextView) findViewById(R.id.option_one);
        TextView optionTwo = (TextView) findViewById(R.id.option_two);

        ImageView soundOption1 = (ImageView) findViewById(R.id.sound_option_1);
        ImageView soundOption2 = (ImageView) findViewById(R.id.sound_option_2);
        rightWrongIcon1 = (ImageView) findViewById(R.id.right_wrong_icon_1);
        rightWrongIcon2 = (ImageView) findViewById(R.id.right_wrong_icon_2);

        // The icons start hidden; onResume uses their visibility to tell whether the current
        // answer has already been checked.
        rightWrongIcon1.setVisibility(View.GONE);
        rightWrongIcon2.setVisibility(View.GONE);

        // Audio-to-text shows sentence options and a speaker that replays the prompt.
        // Text-to-audio shows the target sentence and speaker icons on both options, whose taps
        // play each option's recording.
        if (getGameType() == GameType.LISTEN_AUDIO2TEXT)
        {
            speakerButton.setVisibility(View.VISIBLE);
            wordButton.setVisibility(View.GONE);
            description.setText(getResources().getString(R.string.which_word_did_you_hear));
            optionOne.setVisibility(View.VISIBLE);
            optionTwo.setVisibility(View.VISIBLE);
            soundOption1.setVisibility(View.GONE);
            soundOption2.setVisibility(View.GONE);
        }
        else
        {
            speakerButton.setVisibility(View.GONE);
            wordButton.setText((getContent() != null && getContent().getCorrectListeningContent() != null
                    && !StringUtils.isNullOrEmpty(getContent().getCorrectListeningContent().getSentence())) ?
                    getContent().getCorrectListeningContent().getSentence() : "");
            wordButton.setVisibility(View.VISIBLE);
            description.setText(getResources().getString(R.string.which_sound_is_correct));
            optionOne.setVisibility(View.GONE);
            optionTwo.setVisibility(View.GONE);
            soundOption1.setVisibility(View.VISIBLE);
            soundOption2.setVisibility(View.VISIBLE);
        }

        // Each card starts on a white front face with its back face hidden, so the first flip
        // after a check turns the cards to their back faces.
        optionOneFace = (RelativeLayout) findViewById(R.id.option_one_primary_face);
        optionTwoFace = (RelativeLayout) findViewById(R.id.option_two_primary_face);
        optionOneFace.setVisibility(View.VISIBLE);
        optionOneFace.setBackgroundResource(R.color.white);
        optionTwoFace.setVisibility(View.VISIBLE);
        optionTwoFace.setBackgroundResource(R.color.white);

        optionOneBackFace = (LinearLayout) findViewById(R.id.option_one_secondary_face);
        optionOneBackFace.setVisibility(View.GONE);
        optionTwoBackFace = (LinearLayout) findViewById(R.id.option_two_secondary_face);
        optionTwoBackFace.setVisibility(View.GONE);

        // Both buttons start hidden: the check button appears when an option is highlighted, and
        // the continue button appears when the reveal flip ends.
        checkButton = (TextView) findViewById(R.id.check_button);
        checkButton.setVisibility(View.GONE);
        continueButton = (TextView) findViewById(R.id.continue_button);
        continueButton.setVisibility(View.GONE);
        description.setVisibility(View.VISIBLE);
        feedbackLayout = (RelativeLayout) findViewById(R.id.excellent_opps_layout);
        feedbackLayout.setVisibility(View.GONE);

        final ImageView excellentOppsFeedback = (ImageView) findViewById(R.id.excellent_opps_feedback);
        final TextView points = (TextView) findViewById(R.id.points);

        option1FlipLayout = (RelativeLayout) findViewById(R.id.option_1_flip_layout);
        option2FlipLayout = (RelativeLayout) findViewById(R.id.option_2_flip_layout);

        // Front faces show only the sentences; the back faces (word, transcription and image) are
        // what the reveal flip exposes.
        optionOne.setText(getFirstOption().getSentence());
        optionTwo.setText(getSecondOption().getSentence());

        TextView word1 = (TextView) findViewById(R.id.word_1);
        TextView transcription1 = (TextView) findViewById(R.id.transcription_1);
        word1.setText(getFirstOption().getSentence());
        transcription1.setText(getFirstOption().getTranscription());

        // Each option's image path is resolved under resourcePath, the same base as the audio
        // files.
        final File file = new File(resourcePath + getFirstOption().getImagePath());

        //Load image
        if (file.exists())
        {
            loadWordImage((ImageView) findViewById(R.id.word_image_1), file);
        }

        TextView word2 = (TextView) findViewById(R.id.word_2);
        TextView transcription2 = (TextView) findViewById(R.id.transcription_2);
        word2.setText(getSecondOption().getSentence());
        transcription2.setText(getSecondOption().getTranscription());

        final File file2 = new File(resourcePath + getSecondOption().getImagePath());

        //Load image
        if (file2.exists())
        {
            loadWordImage((ImageView) findViewById(R.id.word_image_2), file2);
        }

        //1. After the reveal animation finished, this button will appear
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            // Continue runs nextQuestion, which either builds the next prompt screen or, after the
            // last exercise, posts the scores.
            @Override
            public void onClick(View v)
            {
                //2. Go to the next question (and same screen)
                nextQuestion();
            }
        });

        //3. The user has made the decision, mark correct/wrong
        checkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The check hides itself, shows the feedback layout and both icons, hides the word
                // prompt and disables both cards so the choice cannot change until the reveal
                // enables them again.
                checkButton.setVisibility(View.GONE);
                feedbackLayout.setVisibility(View.VISIBLE);
                rightWrongIcon1.setVisibility(View.VISIBLE);
                rightWrongIcon2.setVisibility(View.VISIBLE);
                wordLayout.setVisibility(View.INVISIBLE);

                description.setVisibility(View.INVISIBLE);

                option1FlipLayout.setClickable(false);
                option2FlipLayout.setClickable(false);

                // An option is correct when its item index equals the content's correct index. A
                // correct answer adds 200 to score, records 200 and shows "+200"; a wrong one
                // records 0 and clears the points text. Example: 3 correct out of 5 gives a local
                // score of 600.
                Boolean correctAnswer = false;

                if (selectedOption == 1)
                {
                    //Reward
                    if (getFirstOption().getIndex() == getContent().getCorrectIndex())
                    {
                        correctAnswer = true;
                        // The result is stored before playAnswerFeedback, which reads it to colour
                        // the dot.
                        answerResults.put(questionIndex, correctAnswer);
                        score += 200;
                        points.setText(TextUtils.concat("+200"));
                        recordScore(200);
                        // Hides the unselected option's icon so that only the chosen option shows
                        // a check or cross.
                        rightWrongIcon2.setVisibility(View.GONE);
                        rightWrongIcon1.setBackgroundResource(R.drawable.correct_check_mark_bg);
                        optionOneFace.setBackgroundResource(R.drawable.correct_answer_box);
                        excellentOppsFeedback.setImageDrawable(getResources().getDrawable(R.drawable.excellent_feedback_bg));
                        playAnswerFeedback(false, 200, optionOneFace);
                    }
                    else
                    {
                        correctAnswer = false;
                        answerResults.put(questionIndex, correctAnswer);
                        optionOneFace.setBackgroundResource(R.drawable.wrong_answer_box);
                        rightWrongIcon2.setVisibility(View.GONE);
                        rightWrongIcon1.setBackgroundResource(R.drawable.wrong_check_mark_bg);
                        excellentOppsFeedback.setImageDrawable(getResources().getDrawable(R.drawable.oops_feedback_bg));
                        recordScore(0);
                        points.setText("");
                        playAnswerFeedback(true, 0, optionOneFace);
                    }
                }
                else if (selectedOption == 2)
                {
                    //Reward
                    if (getSecondOption().getIndex() == getContent().getCorrectIndex())
                    {
                        // Mirrors the option one branch for item 1, with icon one hidden and
                        // option two's face and icon marked.
                        correctAnswer = true;
                        answerResults.put(questionIndex, correctAnswer);
                        score += 200;
                        points.setText(TextUtils.concat("+200"));
                        recordScore(200);
                        rightWrongIcon1.setVisibility(View.GONE);
                        rightWrongIcon2.setBackgroundResource(R.drawable.correct_check_mark_bg);
                        optionTwoFace.setBackgroundResource(R.drawable.correct_answer_box);
                        excellentOppsFeedback.setImageDrawable(getResources().getDrawable(R.drawable.excellent_feedback_bg));
                        playAnswerFeedback(false, 200, optionTwoFace);
                    }
                    else
                    {
                        correctAnswer = false;
                        answerResults.put(questionIndex, correctAnswer);
                        rightWrongIcon1.setVisibility(View.GONE);
                        rightWrongIcon2.setBackgroundResource(R.drawable.wrong_check_mark_bg);
                        optionTwoFace.setBackgroundResource(R.drawable.wrong_answer_box);
                        excellentOppsFeedback.setImageDrawable(getResources().getDrawable(R.drawable.oops_feedback_bg));
                        points.setText("");
                        recordScore(0);
                        playAnswerFeedback(true, 0, optionTwoFace);
                    }
                }
            }
        });

        //Play sound
        wordLayout.setOnClickListener(new View.OnClickListener()
                                      {
                                          // Replays the correct item's audio without a callback,
                                          // so nothing follows its end. Taps are ignored while
                                          // anything plays and when the file is missing.
                                          @Override
                                          public void onClick(View view)
                                          {
                                              if (soundPlayer.isPlaying())
                                              {
                                                  return;
                                              }

                                              String mainFileName = (getContent() != null && getContent().getCorrectListeningContent() != null
                                                      && !StringUtils.isNullOrEmpty(getContent().getCorrectListeningContent().getAudioPath())) ?
                                                      getContent().getCorrectListeningContent().getAudioPath() : "";
                                              File folder = new File(resourcePath + mainFileName);

                                              if (folder.exists())
                                              {
                                                  soundPlayer.playSound(folder, null);
                                              }
                                          }
                                      }
        );

        // Must come after setOnClickListener, which makes the view clickable; this call limits the
        // replay tap to audio-to-text mode.
        wordLayout.setClickable(getGameType() == GameType.LISTEN_AUDIO2TEXT);

        //1. User touch the first option (audio=>text & text=>audio).
        option1FlipLayout.setOnClickListener(new View.OnClickListener()
        {
            // Allowed when no option sound is playing, or when switching from option two
            // mid-playback. In text-to-audio mode the current sound stops and option one's
            // recording plays, with the highlight and tap lock applied as it starts. In
            // audio-to-text mode the option is highlighted at once. If the recording file is
            // missing, the selection changes but nothing is highlighted, so the check button stays
            // hidden.
            @Override
            public void onClick(View v)
            {
                //Only when no option sound is playing, or when switching from the other option
                if (canAnswer || (selectedOption == 2))
                {
                    selectedOption = 1;

                    if (getGameType() == GameType.LISTEN_TEXT2AUDIO)
                    {
                        soundPlayer.onStop();
                        final File file = new File(resourcePath + getFirstOption().getAudioPath());

                        if (file.exists())
                        {
                            SoundPlayer.SoundPlayerCallback soundPlayerCallback = new SoundPlayer.SoundPlayerCallback()
                            {
                                @Override
                                public void onStart()
                                {
                                    highlightOption(true);
                                    canAnswer = false;
                                }

                                @Override
                                public void onUpdate()
                                {
                                }

                                @Override
                                public void onFinished()
                                {
                                    // Unlocks taps when the recording ends, and
                                    // showSelectionResult restores the revealed option's colours
                                    // on the back faces that highlightOption changed.
                                    canAnswer = true;
                                    //2. Show correct/wrong option
                                    showSelectionResult();
                                }
                            };

                            soundPlayer.playSound(file, soundPlayerCallback);
                        }
                    }
                    //audio => text
                    else
                    {
                        highlightOption(true);
                    }
                }
            }
        });

        //2. User touch the second option (audio=>text & text=>audio).
        option2FlipLayout.setOnClickListener(new View.OnClickListener()
                                             {
                                                 // Mirrors the option one handler for item 1: it sets
                                                 // selectedOption to 2, plays option two's recording
                                                 // and highlights with isWordA false.
                                                 @Override
                                                 public void onClick(View v)
                                                 {
                                                     //Only when no option sound is playing, or when switching from the other option
                                                     if (canAnswer || (selectedOption == 1))
                                                     {
                                                         selectedOption = 2;

                                                         if (getGameType() == GameType.LISTEN_TEXT2AUDIO)
                                                         {
                                                             soundPlayer.onStop();
                                                             final File file = new File(resourcePath + getSecondOption().getAudioPath());

                                                             if (file.exists())
                                                             {
                                                                 SoundPlayer.SoundPlayerCallback soundPlayerCallback = new SoundPlayer.SoundPlayerCallback()
                                                                 {
                                                                     @Override
                                                                     public void onStart()
                                                                     {
                                                                         highlightOption(false);
                                                                         canAnswer = false;
                                                                     }

                                                                     @Override
                                                                     public void onUpdate()
                                                                     {
                                                                     }

                                                                     @Override
                                                                     public void onFinished()
                                                                     {
                                                                         canAnswer = true;
                                                                         showSelectionResult();
                                                                     }
                                                                 };

                                                                 soundPlayer.playSound(file, soundPlayerCallback);
                                                             }
                                                         }
                                                         //audio => text
                                                         else
                                                         {
                                                             highlightOption(false);
                                                         }
                                                     }
                                                 }
                                             }
        );
    }

    /**
     * Show selection result to the player
     */
    private void showSelectionResult()
    {
        // Colours the revealed option's back face with its correct or wrong box and the other back
        // face white; with revealedOption 0 nothing changes. Only the branch where option one is
        // correct writes answerResults, and it writes true.
        if (revealedOption == 1)
        {
            if (getFirstOption().getIndex() == getContent().getCorrectIndex())
            {
                answerResults.put(questionIndex, true);
                optionOneBackFace.setBackgroundResource(R.drawable.correct_answer_box);
                optionTwoBackFace.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else
            {
                optionOneBackFace.setBackgroundResource(R.drawable.wrong_answer_box);
                optionTwoBackFace.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
        else if (revealedOption == 2)
        {

            if (getSecondOption().getIndex() == getContent().getCorrectIndex())
            {
                optionTwoBackFace.setBackgroundResource(R.drawable.correct_answer_box);
                optionOneBackFace.setBackgroundColor(getResources().getColor(R.color.white));
            }
            else
            {
                optionTwoBackFace.setBackgroundResource(R.drawable.wrong_answer_box);
                optionOneBackFace.setBackgroundColor(getResources().getColor(R.color.white));
            }
        }
    }

    /**
     * When game is finished.
     */
    private void onGameFinished()
    {
        // Show progress dialog and calculate the score.
        final CustomProgressDialog customProgressDialog = AlertUtils.
                getCustomProgressDialog(ListeningGameActivityScreen.this, getString(R.string.calculating_score));
        // The dialog cannot be cancelled, so the screen stays blocked until a callback dismisses
        // it; a retry from showError opens a new dialog.
        customProgressDialog.setCancelable(false);
        customProgressDialog.show();

        // Get the time.
        long time = System.currentTimeMillis();
        // Each value taken from the content holder falls back to false or an empty string when the
        // holder is absent.
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        boolean noLessonPlayed = (contentHolder != null) ? contentHolder.isNoLessonPlayedOnModule(moduleId) : false;
        boolean lastLessonPlayed = (contentHolder != null) ? contentHolder.isLastLessonPlayedOnModule(moduleId) : false;
        // The finish time is sent in a date-time format with no separators, together with the
        // default time zone.
        String ymdtFormat = DateUtils.getYMDTNonSeparatedFormat(time);
        String topicId = (contentHolder != null) ? contentHolder.getTopicIdFromModuleId(moduleId) : "";
        // Boxed so that it can be null. It is true only for a D0 initiative lesson when the user
        // state has no assessment test yet, and null rather than false in every other case.
        Boolean isAssessmentTest = (fromD0Initiative && !isAssessmentTestPlayed()) ? true : null;
        // Check for coach, if recommendedBy == recommender.
        boolean isCoachRecommendedBy = fromCoach && StringUtils.equals(recommendedBy, "recommender");
        // Create lesson score object.
        LessonScore lessonScore = new LessonScore(scores, moduleId, lessonData.getParentModule(), lessonId, lessonData.getId(),
                themeId, topicId, getGameType().getGameType(), getElapsedTime(), noLessonPlayed, lastLessonPlayed,
                ymdtFormat, isAssessmentTest, DateUtils.getDefaultTimeZone(), isCoachRecommendedBy);

        // Time stamp start event - server response time.
        final ServerRequestEventTracker requestTracker = new ServerRequestEventTracker("POST", "lesson/results");
        // Started just before the request is enqueued, so the finish calls in both callbacks
        // measure the server response time.
        requestTracker.onStart(false);

        // Posts every collected Scores entry with the lesson metadata and elapsed time. Both
        // callbacks return early when the activity has been closed in the meantime.
        UserServerClientConfig.getUserServerInterface().postLessonResults(lessonScore).enqueue(new CustomCallback<ServerComputedScore>()
        {
            @Override
            public void response(Call<ServerComputedScore> call, Response<ServerComputedScore> response)
            {
                if (isActivityClosed())
                {
                    return;
                }

                // If response is successful.
                if (response.isSuccessful())
                {
                    // Record server API response time.
                    requestTracker.onFinish();

                    // The server's lesson points replace the locally summed score, cast to int.
                    // Example: 612.7 becomes 612, and a body without lesson points sets score to
                    // 0.
                    if (response.body() != null)
                    {
                        score = (int) ((response.body().getPoints() != null && response.body().getPoints().getLesson() != null) ?
                                response.body().getPoints().getLesson() : 0f);
                    }

                    // Go to score screen.
                    goToScoreScreen(response.body());
                }
                else
                {
                    // Record server API response time.
                    requestTracker.onFinish("NOT OK", response.message(), response.code());
                    // On an HTTP error status, the status is recorded and the retry dialog appears
                    // behind the progress dialog, which is dismissed right after.
                    showError();
                }

                // Dismiss the progress dialog.
                dismissProgress(customProgressDialog);
            }

            @Override
            public void failure(Call<ServerComputedScore> call, Throwable t)
            {
                // On a network failure, the progress dialog is dismissed first, then the failure
                // is recorded and the retry dialog is shown.
                if (isActivityClosed())
                {
                    return;
                }

                // Dismiss the progress dialog.
                dismissProgress(customProgressDialog);

                // Record the failed server request.
                NetworkUtils.isNetworkAvailable(true);
                requestTracker.onFinish("NOT OK", t.toString());

                // Show the warning dialog.
                showError();
            }
        });
    }

    /**
     * Reset the options screen and reveal the result of the given option
     */
    private void revealOption(int selectedOption)
    {
        // Schedules the delayed reset and flip, then stores which option is revealed and colours
        // the back faces. The parameter shadows the field of the same name, and the caller passes
        // the current selection.
        showNextQuestion();
        revealedOption = selectedOption;
        showSelectionResult();
    }

    /**
     * Go to score screen.
     */
    private void goToScoreScreen(ServerComputedScore score)
    {
        // Lesson scores, null when not available.
        Float lessonPoints = (score != null) ? ((score.getEpsUser() != null) ? ((score.getEpsUser().getLesson() != null) ? score.getEpsUser().getLesson() : null) : null) : null;
        // Each sub-score is the lesson value of one server score group, or null when the response,
        // the group or the value is missing, as happens when the player declines a retry and score
        // is null.
        Float lessonNativeScore = (score != null) ? ((score.getNsLesson() != null) ? ((score.getNsLesson().getLesson() != null) ? score.getNsLesson().getLesson() : null) : null) : null;
        Float lessonOnsScore = (score != null) ? ((score.getOnsUser() != null) ? ((score.getOnsUser().getLesson() != null) ? score.getOnsUser().getLesson() : null) : null) : null;
        Float lessonWssScore = (score != null) ? ((score.getWssTarget() != null) ? ((score.getWssTarget().getLesson() != null) ? score.getWssTarget().getLesson() : null) : null) : null;
        Float lessonSisScore = (score != null) ? ((score.getSis() != null) ? ((score.getSis().getLesson() != null) ? score.getSis().getLesson() : null) : null) : null;
        Float lessonLISScore = (score != null) ? ((score.getLis() != null) ? ((score.getLis().getLesson() != null) ? score.getLis().getLesson() : null) : null) : null;
        Float lessonFlsScore = (score != null) ? ((score.getFls() != null) ? ((score.getFls().getLesson() != null) ? score.getFls().getLesson() : null) : null) : null;

        // Zero stars when there is no server response.
        int stars = (score != null) ? score.getStars() : 0;

        // Maximum points for the lesson at 200 per exercise; for example, 5 exercises give 1000.
        int exScore = exercises.size() * 200;

        // Computed in integer arithmetic before conversion to float. Example: score 612 with
        // exScore 1000 gives 61200 / 1000 = 61, stored as 61.0. Here score is the server lesson
        // points after a successful post, or the local sum of 200 per correct answer otherwise.
        float percentage = this.score * 100 / exScore;

        int orderId = getIntent().getIntExtra("order.id.key", -1);
        // Bound in the global context before the score screen starts; the empty list and -1.0f are
        // passed unchanged.
        final FinishedGameData finishedGameData = new FinishedGameData(moduleId, lessonId, getGameType(), new ArrayList<>(),
                this.score, percentage, -1.0f, difficultyLevel, orderId, stars,
                lessonPoints, lessonNativeScore, lessonOnsScore, lessonWssScore,
                lessonSisScore, lessonLISScore, lessonFlsScore);

        GlobalContext.bind(GlobalContext.FINISHED_GAME_DATA, finishedGameData);
        int todayLessonCount = -1;
        int totalLessonCount = -1;

        // Coach data set.
        if (fromCoach)
        {
            // Coach lessons report their stars to the coach helper, and the daily and total played
            // counts it then returns go into the level end event; for other lessons both counts
            // stay -1.
            CoachHelper coachHelper = GlobalContext.get(GlobalContext.COACH_HELPER);
            // Notify coach helper that lesson is played.
            coachHelper.onLessonPlayed(lessonId, moduleId, stars);
            todayLessonCount = coachHelper.getDailyLessonsCount();
            totalLessonCount = coachHelper.getLessonsPlayedCount();
        }

        // Record level completion event.
        if (analyticsTracker != null)
        {
            boolean isFromExplore = getIntent().getBooleanExtra("is.from.explore", false);
            // Uses the final score, so after a successful post it carries the server lesson points
            // rather than the local sum.
            analyticsTracker.recordLevelEndEvent(moduleId, lessonId, score, recommendedBy, todayLessonCount, totalLessonCount, isFromExplore, false);
        }

        // On lesson finished event.
        LessonSessionHandler lessonSessionHandler = GlobalContext.get(GlobalContext.LESSON_SESSION_HANDLER);
        // The session handler, when present, is told that the lesson finished with its id, module
        // and game type.
        if ( lessonSessionHandler != null )
        {
            lessonSessionHandler.onLessonFinished(lessonId, moduleId,
                    getGameType().toString());
        }

        // Both source flags are forwarded to the score screen whatever kind of lesson this is.
        Intent intent = new Intent(ListeningGameActivityScreen.this, GameScoreScreen.class);
        intent.putExtra("is.from.coach", fromCoach);
        intent.putExtra("is.from.d0.initiative", fromD0Initiative);

        //Onboarding lesson
        if (moduleId.equals(LessonModule.ONBOARDING.getModule()))
        {
            // Onboarding lessons skip all local score bookkeeping and only forward the onboarding
            // order id and the native language.
            intent.putExtra("is.onboarding.game.order.id", getIntent().getIntExtra("is.onboarding.game.order.id", -1));
            intent.putExtra("user.native.language", getIntent().getStringExtra("user.native.language"));
        }
        //Normal lesson
        else
        {
            Preference pref = GlobalContext.get(GlobalContext.PREFS);
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

            // Local bookkeeping needs both the preferences and the content holder; without either,
            // the score screen opens with no previous skill score.
            if (pref != null && contentHolder != null)
            {
                // Created first because the module's previous skill score is read from it before
                // the server's global scores are applied to it further down.
                GlobalScoreHandler globalScoreHandler = new GlobalScoreHandler();

                if (!StringUtils.isNullOrEmpty(themeId))
                {
                    // The theme is remembered only when a theme id came with the intent.
                    pref.updateLastPlayedThemeId(themeId);
                }

                //Error - lesson not found. Cancel the lesson level
                if (contentHolder.getLessonFromId(moduleId, lessonId) == null)
                {
                    // If the content holder does not know this lesson, the activity finishes
                    // without opening the score screen and without counting the finished lesson
                    // for sign-up.
                    finish();
                    return;
                }

                // Pass the previous skill score to the score screen.
                intent.putExtra("prev.skill.score", globalScoreHandler.getSkillScoreByModuleId(moduleId));

                //Update the local lesson data
                contentHolder.onLessonFinished(moduleId, lessonId, this.score, percentage, 0.0f, getElapsedTime(),
                        stars, fromPlanet, fromD0Initiative, fromCoach);

                //Save the lessons locally
                pref.getContentPrefs().saveLocalLessons(GlobalContext.get(GlobalContext.CONTENT_HOLDER).getAllLessons());

                // After response arrived from the server, update the score tables.
                if (score != null)
                {
                    // Every global score group falls back to 0 when it or its global value is
                    // missing; the ons global value is passed to the handler for both of its first
                    // two parameters.
                    float globalScore = (score.getOns() != null) ? ((score.getOns().getGlobal() != null) ?
                            score.getOns().getGlobal() : 0f) : 0f;
                    float wssGlobalScore = (score.getWss() != null) ? ((score.getWss().getGlobal() != null) ?
                            score.getWss().getGlobal() : 0f) : 0f;
                    float sisGlobalScore = (score.getSis() != null) ? ((score.getSis().getGlobal() != null) ?
                            score.getSis().getGlobal() : 0f) : 0f;
                    float fluencyScore = (score.getFls() != null) ? ((score.getFls().getGlobal() != null) ?
                            score.getFls().getGlobal() : 0f) : 0f;
                    float listeningScore = (score.getLis() != null) ? ((score.getLis().getGlobal() != null) ?
                            score.getLis().getGlobal() : 0f) : 0f;
                    // The eps and ielts values are read from the response directly, with no
                    // fallback.
                    float elsaSpeechScore = score.getEps();
                    float ieltsScore = score.getIelts();
                    HashMap<String, SkillScore> skillScores = score.getSkillsScores();
                    // A missing skill map becomes empty so that the handler always receives a map.
                    skillScores = (skillScores != null) ? skillScores : new HashMap<String, SkillScore>();
                    globalScoreHandler.onLessonFinished(globalScore, globalScore, wssGlobalScore, sisGlobalScore
                            , fluencyScore, listeningScore, elsaSpeechScore, ieltsScore, score.isBootstrap(), skillScores);
                }

                //Update the last lesson info in the user state
                UserStateHandler userStateHandler = new UserStateHandler(this, pref);
                // Updates the stored user state with the final score, again the server value when
                // the post succeeded.
                userStateHandler.updateLessonInfo(this.score);
            }
        }

        // Every path that reaches here counts a finished lesson for sign-up, onboarding included;
        // finishing right after starting the score screen keeps back navigation from returning to
        // the game.
        SignUpScreenShowHelper signUpScreenShowHelper = new SignUpScreenShowHelper(this, GlobalContext.get(GlobalContext.PREFS));
        signUpScreenShowHelper.updateLessonFinishedCount();
        startActivity(intent);
        finish();
    }

    /**
     * Coach lessons take the value from the coach helper, or empty when it is absent; D0
     * initiative lessons use a fixed label; other lessons take the intent extra, which can be
     * null.
     */
    private String getRecommendedBy()
    {
        String recommendedBy = "";

        // If from coach.
        if (fromCoach)
        {
            // Get recommendedBy value from coach helper.
            CoachHelper coachHelper = GlobalContext.get(GlobalContext.COACH_HELPER);
            recommendedBy = (coachHelper != null) ? coachHelper.getRecommendedByValue() : "";
        }
        else if (fromD0Initiative)
        {
            recommendedBy = "D0D7";
        }
        else
        {
            // Get recommendedBy value from the intent.
            recommendedBy = getIntent().getStringExtra("recommended.by");
        }

        return recommendedBy;
    }

    /**
     * Dismiss custom progress dialog.
     */
    private void dismissProgress(CustomProgressDialog customProgressDialog)
    {
        // Cancels only while the activity is open and the dialog is showing. An
        // IllegalStateException from cancelling is printed and ignored so that response handling
        // continues.
        try
        {
            // Dismiss progress dialog.
            if (!isActivityClosed() && customProgressDialog.isShowing())
            {
                customProgressDialog.cancel();
            }
        }
        catch (IllegalStateException ise)
        {
            ise.printStackTrace();
        }
    }

    /**
     * Show error dialog.
     */
    protected void showError()
    {
        // Yes repeats onGameFinished, which shows a new progress dialog and posts the scores
        // again. No opens the score screen with a null response, so the local score is used and
        // every server sub-score and the stars fall back to null or 0.
        AlertUtils.showYesNoDialog(ListeningGameActivityScreen.this, getString(R.string.failed_calculating_score),
                getString(R.string.fetch_retry), new AlertUtils.YesNoCallBack()
                {
                    @Override
                    public void onYesButtonPress()
                    {
                        onGameFinished();
                    }

                    @Override
                    public void onNoButtonPress()
                    {
                        goToScoreScreen(null);
                    }
                });
    }

    /**
     * On resume.
     */
    @Override
    protected void onResume()
    {
        // When both option fronts are visible and an answer icon is shown, the current answer has
        // already been checked. The screen is then put into its post-reveal state: continue
        // visible, feedback hidden, header score refreshed and both cards tappable. The null
        // checks cover a resume before the first options screen exists.
        super.onResume();

        //Options shown and right/wrong icon visible - the answer has already been checked
        if (optionOneFace != null && optionTwoFace != null && optionOneFace.getVisibility() == View.VISIBLE &&
                optionTwoFace.getVisibility() == View.VISIBLE && (rightWrongIcon1.getVisibility() == View.VISIBLE ||
                rightWrongIcon2.getVisibility() == View.VISIBLE))
        {
            continueButton.setVisibility(View.VISIBLE);
            feedbackLayout.setVisibility(View.GONE);
            scoreText.setText(String.valueOf(score));
            option1FlipLayout.setClickable(true);
            option2FlipLayout.setClickable(true);
        }
    }

    @Override
    public void onPause()
    {
        // Audio stops whenever the screen loses the foreground, and again in onStop.
        super.onPause();

        // If sound player is not null then stop the player.
        if (soundPlayer != null)
        {
            soundPlayer.onStop();
        }
    }

    /**
     * On stop.
     */
    @Override
    protected void onStop()
    {
        // Besides stopping audio, closes any intro view the helper is showing.
        super.onStop();

        // If sound player is not null then stop the player.
        if (soundPlayer != null)
        {
            soundPlayer.onStop();
        }

        if ( introOutroHelper != null )
        {
            introOutroHelper.closeView();
        }
    }

    /**
     * Determines if user has completed at least one assessment test.
     */
    private boolean isAssessmentTestPlayed()
    {
        // True only when the user state in the preferences exists and has a non-empty assessment
        // test list; onGameFinished uses it to decide the assessment flag.
        UserState userState = GlobalContext.get(GlobalContext.PREFS).getUserState();
        return userState != null && !ListUtils.isNullOrEmpty(userState.getAssessmentTests());
    }

    /**
     * Track Quit events.
     */
    private void trackQuit(String currentExercise)
    {
        // Quit events always report one try together with the current question index and the
        // in-progress option label.
        if (analyticsTracker == null)
        {
            return;
        }

        // Params
        Map<String, Object> params = new HashMap<>();
        params.put("Module Id", moduleId);
        params.put("سطح Id", lessonId);
        params.put("Game Type", getGameType().getGameType());
        params.put("Question Id", questionIndex);
        params.put("Number Of Try", 1);
        params.put("Question In Progress", currentExercise);
        // A null or empty recommendation is sent as "none", lower-cased with the root locale.
        params.put("Recommended By", !StringUtils.isNullOrEmpty(recommendedBy) ? recommendedBy :
                "None".toLowerCase(Locale.ROOT));

        // Record event.
        analyticsTracker.recordEventWithParams(AnalyticsEvent.LEVEL_QUIT, params);
    }

    /**
     * Track Question_Played events.
     */
    private void trackQuestionPlayed(String question, String questionType, String gameType, String nextAction)
    {
        // Called on each check with the Forward action and on a quit with the Quit action.
        if (analyticsTracker == null)
        {
            return;
        }

        // Params
        Map<String, Object> params = new HashMap<>();
        params.put("Module Id", moduleId);
        params.put("سطح Id", lessonId);
        params.put("Question", question);
        params.put("Question Id", questionIndex);
        params.put("Question Type", questionType);
        params.put("Game Type", gameType);
        // The native speaker play count is always 1, while the highest score and try count come
        // from the fields that playAnswerFeedback updates just before calling here.
        params.put("Native Speaker Play Count", 1);
        params.put("Highest Score", highestScore);
        params.put("Number Of Try", tryCount);
        params.put("Next Action", nextAction);
        params.put("Recommended By", !StringUtils.isNullOrEmpty(recommendedBy) ? recommendedBy : "None".toLowerCase(Locale.ROOT));

        // Record event.
        analyticsTracker.recordEventWithParams(AnalyticsEvent.QUESTION_PLAYED, params);
    }
}
