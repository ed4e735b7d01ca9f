/*
 * Shows the intro card for a lesson and launches the matching game screen when the player taps
 * play. onCreate reads ids from the launching intent and the lesson JSON held in GlobalContext,
 * then picks the game type. From that type it fills the title, description, icon and background;
 * when the lesson has no exercises it shows a toast and closes instead. startGame maps the game
 * type to a screen class, forwards the lesson extras and, for onboarding, extra ones, and then
 * finishes this screen. A skip option, shown only when the intent asks for it, records analytics
 * and ends the session through the onboarding and lesson session handlers.
 */
package us.brinonex.elsa.screens.game.curriculum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.api.content.server.model.LessonData;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.game.conversation.ConversationGameScreen;
import us.brinonex.elsa.screens.game.intonation.IntonationGameScreenV3;
import us.brinonex.elsa.screens.game.listening.ListeningGameActivityScreen;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;
import us.brinonex.elsa.utils.AlertUtils;

public class CurriculumLevelIntroScreen extends ScreenBase {
    private Preference prefs;
    private boolean isOnboardingLesson;

    @Override
    public String getScreenIdentifier() {
        return "CurriculumLevelIntroScreen";
    }

    /**
     * The hardware back key quits the whole lesson session through LessonSessionHandler, while the
     * on-screen back button set up below only finishes this screen.
     */
    @Override
    public void onBackPressed() {
        LessonSessionHandler.quitAndShowNextScreen(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_level_intro_screen);
        prefs = GlobalContext.get(GlobalContext.PREFS);

        String lessonId = getIntent().getStringExtra("lesson.id.key");
        String moduleId = getIntent().getStringExtra("module.id.key");
        // Defaults to -1 when the intent carries no order id; the value is forwarded unchanged to
        // the game screen.
        int orderId = getIntent().getIntExtra("order.id.key", -1);
        boolean showSkipLessonOption = getIntent().getBooleanExtra("show.skip.lesson.option", false);
        // Being in the onboarding module is what makes startGame forward the onboarding extras.
        isOnboardingLesson = moduleId.equals(LessonModule.ONBOARDING.getModule());
        String lessonResponse = GlobalContext.get(GlobalContext.LESSON_DATA_HOLDER);

        // The lesson arrives as JSON in GlobalContext and is parsed here. A null result or an
        // empty exercise list leads to the toast-and-finish branch at the bottom.
        LessonData lessonData = GsonFactory.get().fromJson(lessonResponse, LessonData.class);

        if (lessonData != null && lessonData.getExercises() != null && !lessonData.getExercises().isEmpty()) {
            LocalLesson localLesson = null;
            if (GlobalContext.get(GlobalContext.CONTENT_HOLDER) != null) {
                localLesson = GlobalContext.get(GlobalContext.CONTENT_HOLDER).getLessonFromId(moduleId, lessonId);
            }
            // The locally stored lesson's type wins; only when no local lesson is found is the
            // type taken from the first exercise of the parsed lesson.
            GameType gameType = (localLesson != null) ? localLesson.getGameType() :
                    GameType.from(lessonData.getExercises().get(0).getGameType());

            RelativeLayout main = findViewById(R.id.main_layout);

            ImageView backBtn = (ImageView) findViewById(R.id.back_button);

            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            TextView levelId = (TextView) findViewById(R.id.level_id);
            levelId.setText(getGameTitle(gameType));

            TextView levelTitle = (TextView) findViewById(R.id.level_title);
            levelTitle.setText(lessonData.getTitle());

            TextView gameDescription = (TextView) findViewById(R.id.game_description);
            gameDescription.setText(getGameDescription(gameType));

            TextView playButton = (TextView) findViewById(R.id.play_button);
            ImageView lv_icon = findViewById(R.id.icon_lv);
            // Game types with no branch here keep the icon and background set in the layout.
            if (gameType == GameType.CONVERSATION) {
                lv_icon.setImageResource(R.drawable.lesson_conversation);
                main.setBackgroundResource(R.drawable.curriculum_intro_screen_bg);
            } else if (gameType == GameType.SENTENCE_STRESS) {
                lv_icon.setImageResource(R.drawable.lesson_sentence_stress);
                main.setBackgroundResource(R.drawable.intro_screen_bg);
            } else if (gameType == GameType.PRONUNCIATION) {
                lv_icon.setImageResource(R.drawable.lesson_word_sound);
                main.setBackgroundResource(R.drawable.curriculum_intro_screen_bg);
            } else if (gameType == GameType.WORD_STRESS) {
                lv_icon.setImageResource(R.drawable.lesson_intro_word_stress_icon);
                main.setBackgroundResource(R.drawable.intro_screen_bg);
            } else if (gameType == GameType.LISTEN_AUDIO2TEXT || gameType == GameType.LISTEN_TEXT2AUDIO) {
                lv_icon.setImageResource(R.drawable.headphone_icon);
                main.setBackgroundResource(R.drawable.listening_game_intro_bg);
            }

            String topicId = getIntent().getStringExtra("topic.id.key");
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always passes true for isAlgoBased and uses the onboarding flag as
                    // isPlacementTest.
                    startGame(moduleId, lessonId, orderId, gameType, true,
                            isOnboardingLesson, topicId);
                }
            });

            TextView skipLesson = (TextView) findViewById(R.id.skip_lesson);
            // Hidden unless the launching intent sets show.skip.lesson.option to true.
            skipLesson.setVisibility(showSkipLessonOption ? View.VISIBLE : View.GONE);

            skipLesson.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics is optional here: the event, tagged with the current onboarding
                    // order id from prefs, is recorded only when a tracker is registered, and the
                    // skip goes ahead either way.
                    if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null) {
                        OnBoardingUserStatus onBoardingUserStatus = prefs.getOnBoardingUserStatus();
                        Map<String, String> attributes = new HashMap<>();
                        attributes.put("Order Id", String.valueOf(onBoardingUserStatus.getCurrentOrderId()));
                        GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordEventWithParams(AnalyticsEvent.LEVEL_INTRO_SCREEN_ON_BOARDING_SKIP_BUTTON_PRESS, attributes);
                    }

                    // Marks the onboarding step as skipped before quitting the session.
                    OnBoardingHandler.onSkipped(CurriculumLevelIntroScreen.this);
                    LessonSessionHandler.quitAndShowNextScreen(CurriculumLevelIntroScreen.this);
                }
            });
        } else {
            AlertUtils.showToast(getString(R.string.game_fail_to_start_lesson));
            finish();
        }
    }

    private void startGame(String moduleId, String lessonId, int orderId, GameType gameType,
                           boolean isAlgoBased, boolean isPlacementTest, String topicId) {

        boolean isConvoGame = gameType == GameType.CONVERSATION;
        boolean isListeningGame = (gameType == GameType.LISTEN_TEXT2AUDIO || gameType == GameType.LISTEN_AUDIO2TEXT);
        boolean isIntonationGame = gameType == GameType.SENTENCE_STRESS;
        boolean isWordStressGame = gameType == GameType.WORD_STRESS;

        // Listening types go to the listening screen, conversation to ConversationGameScreen,
        // sentence stress to IntonationGameScreenV3 and word stress to WordStressGameScreen. Every
        // other type, such as PRONUNCIATION, goes to CurriculumGameScreenV4.
        Intent testGameIntent = new Intent(this, (isListeningGame) ?
                ListeningGameActivityScreen.class :
                (isConvoGame) ? ConversationGameScreen.class :
                        ((isIntonationGame) ? IntonationGameScreenV3.class :
                                (isWordStressGame) ? WordStressGameScreen.class : CurriculumGameScreenV4.class));
        testGameIntent.putExtra("module.id.key", moduleId);
        testGameIntent.putExtra("lesson.id.key", lessonId);
        testGameIntent.putExtra("order.id.key", orderId);
        // The difficulty and resource path are copied straight from this screen's own intent.
        testGameIntent.putExtra("lesson.difficulty.key", getIntent().getStringExtra("lesson.difficulty.key"));
        testGameIntent.putExtra("resource.path", getIntent().getStringExtra("resource.path"));
        testGameIntent.putExtra("topic.id.key", topicId);

        // Extras sent only for onboarding lessons; values missing from this screen's intent reach
        // the game as -1 or null.
        if (isPlacementTest) {
            testGameIntent.putExtra("is.onboarding.game.order.id", getIntent().getIntExtra("is.onboarding.game.order.id", -1));
            testGameIntent.putExtra("on.boarding.game.native.speaker.percentage", getIntent().getFloatExtra("on.boarding.game.native.speaker.percentage", -1));
            testGameIntent.putExtra("user.native.language", getIntent().getStringExtra("user.native.language"));
        }

        // Only conversation games get this flag, and from this screen its value is always true.
        if (isConvoGame) {
            testGameIntent.putExtra("is.convo.game.play.selected", isAlgoBased);
        }

        startActivity(testGameIntent);
        // Finishing here removes this intro from the back stack, so going back from the game does
        // not return to it.
        finish();
    }

    /**
     * Word stress and sentence stress share one description, as do the two listening types; any
     * other type yields an empty string.
     */
    private String getGameDescription(GameType gameType) {
        String des = "";

        switch (gameType) {
            case CONVERSATION:
                des = getResources().getString(R.string.des_conversation_game);
                break;
            case PRONUNCIATION:
                des = getResources().getString(R.string.des_word_sound);
                break;
            case WORD_STRESS:
            case SENTENCE_STRESS:
                des = getResources().getString(R.string.des_word_stress);
                break;
            case LISTEN_AUDIO2TEXT:
            case LISTEN_TEXT2AUDIO:
                des = getResources().getString(R.string.des_listening);
                break;
        }

        return des;
    }

    /**
     * Uses the same grouping as the description; types outside the switch fall through to the
     * word-sound title.
     */
    private String getGameTitle(GameType gameType) {
        switch (gameType) {
            case CONVERSATION:
                return getString(R.string.game_title_conversation);
            case SENTENCE_STRESS:
            case WORD_STRESS:
                return getString(R.string.game_title_stress_practice);
            case PRONUNCIATION:
                return getString(R.string.game_title_sound_practice);
            case LISTEN_AUDIO2TEXT:
            case LISTEN_TEXT2AUDIO:
                return getString(R.string.game_title_listening);
        }

        return getString(R.string.game_title_word_sound);
    }
}
