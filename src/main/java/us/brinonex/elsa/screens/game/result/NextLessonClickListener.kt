/*
 * Handles the next-lesson button on the result screen by choosing how to leave it. Onboarding
 * games finish the screen and set its exit transition, while other games record analytics first.
 * Coach and D0 runs advance at once. The rest pass through a nested callback chain of
 * store-rating, user-info and planet-progress checks, each started only when the previous one
 * reports completion, before moveToNextLesson runs.
 */
package us.brinonex.elsa.screens.game.result

import android.view.View
import us.brinonex.elsa.analytics.AnalyticsEvent
import us.brinonex.elsa.analytics.AnalyticsTracker
import us.brinonex.elsa.game.GameType
import us.brinonex.elsa.global.GlobalContext
import us.brinonex.elsa.screens.dialogs.StoreRatingPopupHandler
import us.brinonex.elsa.screens.dialogs.UserInfoCollectorPopupHandler
import us.brinonex.elsa.screens.helper.PlanetProgressPopupHandler

internal class NextLessonClickListener(private val screen: PLReportScreenV2,
                                       private val score: Float) : View.OnClickListener {
    override fun onClick(view: View) {
        // Onboarding exits skip the analytics and the popup chain entirely, and finish is called
        // before the exit transition is configured.
        if(screen.onBoardingGame){
            screen.finish()
            screen.configExitTransitionForOnboardingGameV4()
        } else {
            if (screen.gameType == GameType.VIDEO_CONVERSATION){
                GlobalContext.get<AnalyticsTracker>(GlobalContext.ANALYTICS_TRACKER)?.recordEvent(AnalyticsEvent.VC_SCORE_SCREEN_CONTINUE)
            }
            GameResultScreenHelper().trackAnalyticEvent(AnalyticsEvent.NEXT_LESSON_BUTTON_PRESS, screen.finishedGameData?.moduleId, screen.finishedGameData?.lessonId, "Lesson Summary Screen")
            // These entry points advance without any popups, and moveToNextLesson is skipped
            // silently if nextLessonHelper is null.
            if(screen.fromCoach || screen.fromD0Initiative) {
                screen.nextLessonHelper?.moveToNextLesson()
            } else {
                // Chain of popups: store rating, then user info collection, then planet progress
                val storeRatingHandler = StoreRatingPopupHandler(screen, screen.prefs)
                // A missing score counts as 0 for the rating check.
                storeRatingHandler.checkForStarRating(screen.finishedGameData?.currentScore ?: 0, object : StoreRatingPopupHandler.StarRatingListener {
                    override fun onCheckComplete() {
                        // A null finished-game record or a null orderId falls back to 1, while -1
                        // and other values pass through unchanged, so 5 stays 5.
                        val orderId = if (screen.finishedGameData?.orderId == -1) -1 else screen.finishedGameData?.orderId ?: 1
                        val userInfoCollectorHandler = UserInfoCollectorPopupHandler(screen)
                        userInfoCollectorHandler.check(orderId, object : UserInfoCollectorPopupHandler.UserInfoCollectionCompleteListener {
                            override fun onCheckComplete() {
                                val planetProgressHandler = PlanetProgressPopupHandler(screen)
                                // Uses the score passed into the constructor, not the
                                // finished-game data's currentScore.
                                planetProgressHandler.check(score, screen.finishedGameData?.moduleId, object : PlanetProgressPopupHandler.PlanetProgressListener {
                                    override fun onCheckComplete() {
                                        // Runs after all three checks report completion.
                                        screen.nextLessonHelper?.moveToNextLesson()
                                    }
                                })
                            }

                        })
                    }
                })
            }
        }
    }
}
