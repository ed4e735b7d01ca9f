/*
 * Shows the result screen after a lesson game ends: stars, score, a result message and lesson
 * titles, all read from the finished-game data held in the global context. onCreate either plays
 * an influencer outro first or calls showScoreScreen directly. showScoreScreen inflates the
 * layout, fills the views and attaches the continue-button listener. That listener routes to the
 * report screen, to a chain of popups that ends in the next lesson, or straight to the next
 * lesson, depending on the onboarding flag, the coach and D0 flags and the game type. When the
 * activity stops, a flag is set so the next onResume rebuilds the screen without sound, while the
 * scoreScreenShown flag keeps analytics and the onboarding status update from running more than
 * once.
 */
package us.brinonex.elsa.screens.game.result;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.content.server.model.Module;
import us.brinonex.elsa.api.content.server.model.Theme;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LessonModule;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.FinishedGameData;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OnBoardingUserStatus;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.StoreRatingPopupHandler;
import us.brinonex.elsa.screens.dialogs.UserInfoCollectorPopupHandler;
import us.brinonex.elsa.screens.game.helper.InfluencerIntroOutroHelper;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.helper.PlanetProgressPopupHandler;
import us.brinonex.elsa.screens.level.NextLessonSuggestionHelper;
import us.brinonex.elsa.sound.MusicHolder;
import us.brinonex.elsa.sound.SoundPlayer;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class GameScoreScreen extends ScreenBase {

    /**
     * Taken from the global context in onCreate; when it is null the activity restarts the app
     * before any method here reads it.
     */
    private FinishedGameData finishedGame;

    private TextView themeTitleView;
    private TextView lessonNameView;

    private TextView difficultyView;

    private ImageView firstStarView;
    private ImageView secondStarView;
    private ImageView thirdStarView;

    /**
     * Copied from the launching intent's extras in onCreate and forwarded unchanged to the report
     * screen.
     */
    private boolean fromD0Initiative = false;
    private boolean fromCoach = false;
    private boolean fromIelts = false;
    /**
     * True when the finished game's module id equals the onboarding module; this changes the score
     * shown, the star floor, the sounds, the titles and the continue path.
     */
    private boolean isOnboarding;
    private InfluencerIntroOutroHelper influencerHelper;

    private TextView resultMessageView;
    private SoundPlayer soundPlayer;

    /**
     * Set in onStop so that onResume redraws the score screen once, silently.
     */
    private boolean needsRefresh = false;
    /**
     * Set at the end of the first showScoreScreen call; later redraws check it to skip the
     * analytics events and the onboarding status update.
     */
    private boolean scoreScreenShown = false;
    NextLessonSuggestionHelper nextLessonHelper;
    private TextView subtitleView;

    /**
     * Resolves module to theme to localized theme name, returning an empty string as soon as the
     * content holder, the module or the theme is missing.
     */
    private String getThemeName(String moduleId) {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return "";
        }

        Module module = contentHolder.getModuleFromId(moduleId);
        if (module == null) {
            return "";
        }

        Theme theme = contentHolder.getThemeFromId(module.getThemeId());
        if (theme == null) {
            return "";
        }

        String userNativeLanguage = LocaleHelper.getSelectedDisplayLanguageCode(this);
        return theme.getNamesI18n(userNativeLanguage);
    }

    /**
     * Returns an empty string for a null or empty module or lesson id, a missing content holder or
     * an unknown lesson; otherwise it returns the lesson name in the selected display language.
     */
    private String getLessonName(String moduleId, String lessonId) {
        if (StringUtils.isNullOrEmpty(moduleId) || StringUtils.isNullOrEmpty(lessonId)) {
            return "";
        }

        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (contentHolder == null) {
            return "";
        }

        LocalLesson lesson = contentHolder.getLessonFromId(moduleId, lessonId);
        if (lesson == null) {
            return "";
        }

        String userNativeLanguage = LocaleHelper.getSelectedDisplayLanguageCode(this);
        return lesson.getNameI18n(userNativeLanguage);
    }

    private void setStarRating(int stars) {
        // Onboarding never shows fewer than two stars: an onboarding game with 0 or 1 star is
        // drawn as 2 stars with the well-done message.
        if (isOnboarding && stars < 2) {
            stars = 2;
        }

        // Values outside 0 to 3 match no case and leave the star images and message as they were.
        switch (stars) {
            case 0:
            case 1:
                firstStarView.setImageResource(R.drawable.points_screen_star);

                secondStarView.setImageResource(R.drawable.points_screen_star_inactive);
                thirdStarView.setImageResource(R.drawable.points_screen_star_inactive);
                resultMessageView.setText(R.string.test_star_good_try);
                break;
            case 2:
                firstStarView.setImageResource(R.drawable.points_screen_star);

                secondStarView.setImageResource(R.drawable.points_screen_star);
                thirdStarView.setImageResource(R.drawable.points_screen_star_inactive);
                resultMessageView.setText(R.string.test_star_well_done);
                break;
            case 3:
                firstStarView.setImageResource(R.drawable.points_screen_star);
                secondStarView.setImageResource(R.drawable.points_screen_star);
                thirdStarView.setImageResource(R.drawable.points_screen_star);
                resultMessageView.setText(R.string.test_star_u_r_pro);
                break;
        }
    }

    /**
     * The first four types are compared ignoring case and the two listening types exactly; any
     * other type leaves the icon unchanged. gameType must not be null.
     */
    private void setGameTypeIcon(String gameType, ImageView imageView) {
        //setting appropriate icon
        if (gameType.equalsIgnoreCase(GameType.CONVERSATION.getGameType())) {
            imageView.setImageResource(R.drawable.lesson_conversation);
            //sentence stress
        } else if (gameType.equalsIgnoreCase(GameType.SENTENCE_STRESS.getGameType())) {
            imageView.setImageResource(R.drawable.lesson_sentence_stress);
            //practice pronunciation
        } else if (gameType.equalsIgnoreCase(GameType.PRONUNCIATION.getGameType())) {
            imageView.setImageResource(R.drawable.lesson_word_sound);
            //single word stress
        } else if (gameType.equalsIgnoreCase(GameType.WORD_STRESS.getGameType())) {
            imageView.setImageResource(R.drawable.lesson_intro_word_stress_icon);
            // Listen & type
        } else if (gameType.equals(GameType.LISTEN_AUDIO2TEXT.getGameType())
                || gameType.equals(GameType.LISTEN_TEXT2AUDIO.getGameType())) {
            imageView.setImageResource(R.drawable.headphone_icon);
        }
    }

    /**
     * Callback used after the outro audio ends; sound is played because this is the first time the
     * score screen appears.
     */
    public void onOutroFinished() {
        showScoreScreen(true);
    }

    /**
     * Called again from onResume with soundPlay false; each call re-inflates the layout, so every
     * view field is bound anew before use.
     */
    private void showScoreScreen(boolean soundPlay) {
        AnalyticsTracker tracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        // Defaults to 0 when the launching intent has no previous skill score; it is later passed
        // to the report screen or the planet progress popup.
        float prevSkillScore = getIntent().getFloatExtra("prev.skill.score", 0);

        //Inflating main view
        setContentView(R.layout.activity_practice_loop_score_screen);
        themeTitleView = (TextView) findViewById(R.id.theme_title);
        lessonNameView = (TextView) findViewById(R.id.lesson_name);
        difficultyView = (TextView) findViewById(R.id.difficulty_level);

        TextView lessonTitleView = (TextView) findViewById(R.id.txt_lesson_title);
        TextView scoreView = (TextView) findViewById(R.id.txt_score);
        resultMessageView = (TextView) findViewById(R.id.txt_result_msg);
        firstStarView = (ImageView) findViewById(R.id.img_star_first);
        secondStarView = (ImageView) findViewById(R.id.img_star_second);
        thirdStarView = (ImageView) findViewById(R.id.img_star_third);
        ImageView soundIcon = (ImageView) findViewById(R.id.sound_ico);

        // Onboarding uses the overall percentage, others the per-game one; below 50 a
        // non-onboarding game plays the try-again sound, so 45 plays try-again and 50 plays
        // level-finished. The score view later shows the rounded percentage times ten for
        // onboarding, or the game's current score otherwise.
        float nativeScorePercentage = isOnboarding ? finishedGame.getOverallNativeScorePercentage() : finishedGame.getNativeScorePercentage();

        //Playing the initial sound when the practice loop finish
        if (soundPlay) {
            if (isOnboarding) {
                soundPlayer.playSound(MusicHolder.getLevelFinishedMusic(), SoundPlayer.SoundType.SYSTEM_SOUND);
            } else {
                //Playing the level_try_a_again sound if the user score is < 50, otherwise level_finished sound
                int soundLevelId = nativeScorePercentage < 50 ? MusicHolder.getLevelTryAgainMusic() :
                        MusicHolder.getLevelFinishedMusic();
                soundPlayer.playSound(soundLevelId, SoundPlayer.SoundType.SYSTEM_SOUND);
            }
        }

        //Getting the game type
        final String gameType = finishedGame.getGameType().getGameType();

        // Onboarding hides the sound icon and the difficulty label; other games get a
        // type-specific icon instead.
        if (isOnboarding) {
            soundIcon.setVisibility(View.INVISIBLE);
            if (this.subtitleView != null) {
                subtitleView.setVisibility(View.INVISIBLE);
            }
            TextView txtRemarks = (TextView) findViewById(R.id.difficulty_level_label);
            if (txtRemarks != null) {
                txtRemarks.setVisibility(View.INVISIBLE);
            }
        } else {
            setGameTypeIcon(gameType, soundIcon);
        }

        //Getting the game star and setting it to view
        setStarRating(finishedGame.getStars());

        //Getting the game score and setting it to view
        scoreView.setText(TextUtils.concat("" + (isOnboarding ?
                ScoreFormatter.getRoundedPercentage(nativeScorePercentage) * 10 : finishedGame.getCurrentScore())));

        // Falls back to -1 when the extra is absent, and -1 suppresses the onboarding title below.
        int orderId = getIntent().getIntExtra("is.onboarding.game.order.id", -1);

        // Non-onboarding games fill the lesson title, theme name, lesson name and difficulty from
        // the content holder; onboarding games with a known order id only get a title built from
        // that id.
        if (!isOnboarding && finishedGame != null) {
            ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
            final LocalLesson lesson = contentHolder.getLessonFromId(finishedGame.getModuleId(), finishedGame.getLessonId());
            String userNativeLanguage = LocaleHelper.getSelectedDisplayLanguageCode(this);
            String title = lesson.getTitleI18n(userNativeLanguage);
            lessonTitleView.setVisibility(View.VISIBLE);
            lessonTitleView.setText(title);
            themeTitleView.setText(getThemeName(finishedGame.getModuleId()));
            lessonNameView.setText(getLessonName(finishedGame.getModuleId(), finishedGame.getLessonId()));
            difficultyView.setText(finishedGame.getLessonDifficultyLevel());
        } else if (orderId != -1) {
            lessonTitleView.setText(TextUtils.concat("Onboarding : درس " + orderId));
        }


        // Runs only on the first display, so redraws after onResume do not record the finish event
        // again or advance the onboarding status a second time.
        if (isOnboarding && !scoreScreenShown) {
            if (GlobalContext.get(GlobalContext.ANALYTICS_TRACKER) != null)
                GlobalContext.get(GlobalContext.ANALYTICS_TRACKER).recordOnBoardingGameFinishEvent(orderId);
            //Update the onboarding user status
            Preference preference = GlobalContext.get(GlobalContext.PREFS);
            if (preference != null) {
                OnBoardingUserStatus onBoardingUserStatus = preference.getOnBoardingUserStatus();
                float currentScore = finishedGame.getOverallNativeScorePercentage();
                // From the second onboarding game on, the new score is averaged with the stored
                // one unless the stored one is -1; for example a stored 60 and a new 80 give 70.
                if (onBoardingUserStatus.getCurrentOrderId() > 1) {
                    float nativeSpeakerPercentageOld = onBoardingUserStatus.getNativeSpeakerPercentage();
                    currentScore = nativeSpeakerPercentageOld == -1 ? currentScore : (currentScore + nativeSpeakerPercentageOld) / 2;
                }
                // Stores the next order id, so a stored 2 becomes 3; the fourth constructor
                // argument is true only when the stored order id is 3, and the last argument is
                // always false.
                OnBoardingUserStatus onBoardingUserStatusNew = new OnBoardingUserStatus(onBoardingUserStatus.getCurrentOrderId() + 1, onBoardingUserStatus.getNativeLanguage(),
                        currentScore, onBoardingUserStatus.getCurrentOrderId() == 3, false);
                preference.setOnBoardingUserStatus(onBoardingUserStatusNew);
            }
        }

        //Setting the continue button click listener
        View btnContinue = findViewById(R.id.txt_continue);

        // The listener's helper methods form a chain: store rating check, then user info
        // collector, then planet progress, then the next lesson.
        if (btnContinue != null) {
            btnContinue.setOnClickListener(new View.OnClickListener() {
                //Showing planet progress popup.
                public void showPlanetProgress(float prevSkillScore) {
                    new PlanetProgressPopupHandler(GameScoreScreen.this).
                            check(prevSkillScore, finishedGame.getModuleId(), new PlanetProgressPopupHandler.PlanetProgressListener() {
                                @Override
                                public void onCheckComplete() {
                                    nextLessonHelper.moveToNextLesson();
                                }
                            });
                }

                // Passes the next order id to the collector, so 4 becomes 5 while -1 stays -1,
                // then continues with the planet progress check.
                public void showUserInfoCollector(final float prevSkillScore) {
                    int orderId = finishedGame.getOrderId() != -1 ? finishedGame.getOrderId() + 1 : -1;
                    new UserInfoCollectorPopupHandler(GameScoreScreen.this).
                            check(orderId, new UserInfoCollectorPopupHandler.UserInfoCollectionCompleteListener() {
                                @Override
                                public void onCheckComplete() {
                                    showPlanetProgress(prevSkillScore);
                                }
                            });
                }

                @Override
                public void onClick(View view) {
                    //Creating the PLReportScreen intent
                    Intent intent = new Intent(GameScoreScreen.this, PLReportScreenV2.class);
                    intent.putExtra("is.from.ielts", fromIelts);
                    intent.putExtra("is.onboarding.game", isOnboarding);
                    intent.putExtra("is.from.d0.initiative", fromD0Initiative);
                    intent.putExtra("is.from.coach", fromCoach);

                    // Onboarding always opens the report screen, forwarding the native language,
                    // the order id and the stored native speaker percentage (-1 when absent), and
                    // then closes this screen.
                    if (isOnboarding) {
                        intent.putExtra("user.native.language", getIntent().getStringExtra("user.native.language"));
                        intent.putExtra("is.onboarding.game.order.id", orderId);
                        intent.putExtra("on.boarding.game.native.speaker.percentage", getIntent().getFloatExtra("on.boarding.game.native.speaker.percentage", -1));
                        startActivity(intent);
                        finish();
                    } else {
                        // Video conversation games record a continue event keyed by module and
                        // lesson ids when a tracker exists.
                        if (gameType.equals(GameType.VIDEO_CONVERSATION.getGameType()) && tracker != null) {
                            Map <String, String> params = new HashMap<String, String> ();
                            params.put("Module Id", finishedGame.getModuleId());
                            params.put("سطح Id", finishedGame.getLessonId());
                            tracker.recordEventWithParams(AnalyticsEvent.VC_POINT_SCREEN_CONTINUE, params);
                        }
                        //Skip the new report screen for listening game types.
                        if (!fromCoach && !fromD0Initiative && (gameType.equals(GameType.LISTEN_AUDIO2TEXT.getGameType()) || gameType.equals(GameType.LISTEN_TEXT2AUDIO.getGameType()))) {
                            //Get the module ID
                            String moduleId = finishedGame.getModuleId();
                            String lessonId = finishedGame.getLessonId();
                            // Listening games reached outside coach and D0 flows skip the report
                            // screen and run the store rating, user info and planet progress
                            // chain.
                            new GameResultScreenHelper().trackAnalyticEvent(AnalyticsEvent.NEXT_LESSON_BUTTON_PRESS, moduleId, lessonId,
                                    getScreenIdentifier());
                            StoreRatingPopupHandler storeRatingPopupHandler = new StoreRatingPopupHandler(GameScoreScreen.this, GlobalContext.get(GlobalContext.PREFS));
                            int finalScore = finishedGame.getCurrentScore();
                            storeRatingPopupHandler.checkForStarRating(finalScore, new StoreRatingPopupHandler.StarRatingListener() {
                                @Override
                                public void onCheckComplete() {
                                    showUserInfoCollector(prevSkillScore);
                                }
                            });
                        } else if (!fromCoach && !fromD0Initiative || !gameType.equals(GameType.LISTEN_AUDIO2TEXT.getGameType()) &&
                                !gameType.equals(GameType.LISTEN_TEXT2AUDIO.getGameType())) {
                            // Because the first branch already took listening games outside coach
                            // and D0 flows, this branch is reached for every non-listening game,
                            // whatever the flags are, and opens the report screen with the
                            // previous skill score.
                            intent.putExtra("prev.skill.score", prevSkillScore);
                            startActivity(intent);
                            finish();
                        } else {
                            // Reached only by listening games in a coach or D0 flow, which go
                            // straight to the next lesson.
                            nextLessonHelper.moveToNextLesson();
                        }
                    }

                    // Stops the result sound after navigation has started, so it does not keep
                    // playing over the next screen.
                    if (soundPlayer.isPlaying()) {
                        soundPlayer.onStop();
                    }
                }
            });
        }

        // Screen-open events are recorded only on the first display and only when a tracker
        // exists.
        if(tracker != null && !scoreScreenShown) {
            if (isOnboarding) {
                tracker.recordOnBoardingEvent(AnalyticsEvent.ONBOARDING_SCREEN_SHOWN, "threestars");
            }
            if (finishedGame.getGameType() == GameType.VIDEO_CONVERSATION) {
                Map <String, String> params = new HashMap<String, String> ();
                params.put("Module Id", finishedGame.getModuleId());
                params.put("سطح Id", finishedGame.getLessonId());
                tracker.recordEventWithParams(AnalyticsEvent.VC_POINT_SCREEN_OPEN, params);
            }
        }
        // Set last, after the one-time checks above have read it.
        scoreScreenShown = true;
    }

    //Get screen identifier
    @Override
    public String getScreenIdentifier() {
        // Passed to the analytics helper when the next-lesson event is tracked.
        return "Elsa Game Score Screen";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Advance to the next lesson when returning from one of the follow-up screens
        if (requestCode == 548 || requestCode == 105) {
            // Either request code advances the next-lesson helper; the flag passed is true only
            // for 105.
            nextLessonHelper.advance(requestCode == 105);
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves the lesson session through the shared handler rather than returning to the
        // game.
        LessonSessionHandler.quitAndShowNextScreen(this, isOnboarding);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before anything else because every later step dereferences it; the sound player is
        // created first so onStop can use it even after an early return.
        finishedGame = GlobalContext.get(GlobalContext.FINISHED_GAME_DATA);
        soundPlayer = new SoundPlayer(this);

        // Without finished-game data there is nothing to show, so the app restarts and the rest of
        // onCreate is skipped.
        if (finishedGame == null) {
            restartApp();
            return;
        }

        nextLessonHelper = new NextLessonSuggestionHelper(this, finishedGame.getModuleId(), finishedGame.getLessonId());
        isOnboarding = finishedGame.getModuleId().equals(LessonModule.ONBOARDING.getModule());
        fromD0Initiative = getIntent().getBooleanExtra("is.from.d0.initiative", false);
        fromCoach = getIntent().getBooleanExtra("is.from.coach", false);
        fromIelts = getIntent().getBooleanExtra("is.from.ielts", false);
        influencerHelper = new InfluencerIntroOutroHelper(this);
        // An outro URL for this lesson delays the score screen until its audio finishes; without
        // one the screen is shown at once with sound.
        if (!StringUtils.isNullOrEmpty(influencerHelper.getOutroAudioUrl(finishedGame.getLessonId()))) {
            influencerHelper.showOutroView(finishedGame.getLessonId(), new InfluencerIntroOutroHelper.AudioFinishedListener() {
                @Override
                public void onAudioFinished() {
                    onOutroFinished();
                }
            });
        } else {
            showScoreScreen(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws without sound after a stop and clears the flag, so repeated resumes without a
        // stop do nothing.
        if (needsRefresh) {
            showScoreScreen(false);
            needsRefresh = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Marks the screen for a silent redraw; since the influencer view is closed below, a
        // screen stopped during the outro shows the score screen on resume instead.
        needsRefresh = true;
        if (null != soundPlayer && soundPlayer.isPlaying()) {
            soundPlayer.onStop();
        }
        // Null only if onCreate returned early because the finished-game data was missing.
        if (influencerHelper != null) {
            influencerHelper.closeView();
        }
    }
}
