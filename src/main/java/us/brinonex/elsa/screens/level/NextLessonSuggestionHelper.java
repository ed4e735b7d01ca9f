/*
 * Decides what the user sees after finishing a lesson. moveToNextLesson sends non-Pro users to the
 * free-trial subscription screen or to an unlock-Pro popup. Pro users may get the sign-up screen,
 * and otherwise the session handler closes the lesson and shows the next screen. The sign-up check
 * is the same wherever it is used: it shows only when onboarding is not in new-lesson-continue
 * mode and SignUpScreenShowHelper allows it. The free-trial status is built once from
 * GlobalContext prefs at construction, while later methods fetch prefs again.
 */
package us.brinonex.elsa.screens.level;

import android.content.Intent;

import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.dialogs.PopupConfirmUnlockPro;
import us.brinonex.elsa.screens.dialogs.SignUpScreenShowHelper;
import us.brinonex.elsa.screens.helper.FreeTrialStatusHelper;
import us.brinonex.elsa.screens.helper.LessonSessionHandler;
import us.brinonex.elsa.screens.iap.FreeTrialSubscription;
import us.brinonex.elsa.screens.iap.FreeTrialSubscriptionHelper;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.onboarding.OnBoardingHandler;

public class NextLessonSuggestionHelper {
    private final ScreenBase screen;
    /**
     * Built from the prefs found in GlobalContext at construction time; shouldShowFreeTrialPopup
     * reads it.
     */
    private final FreeTrialStatusHelper freeTrialStatus;

    public NextLessonSuggestionHelper(ScreenBase screen, String topicId, String moduleId) {
        this.screen = screen;
        Preference pref = GlobalContext.get(GlobalContext.PREFS);
        this.freeTrialStatus = new FreeTrialStatusHelper(pref);
    }

    private void quitAndShowNext() {
        LessonSessionHandler.quitAndShowNextScreen(screen);
    }

    private void openFreeTrialSubscription() {
        Intent intent = new Intent(screen, FreeTrialSubscription.class);
        intent.putExtra("is.freetrial.on.timer", true);
        intent.putExtra("location", "lesson");
        // Request code 105 sends the result to the screen's onActivityResult. This path does not
        // call quitAndShowNext itself, so whatever follows depends on that result.
        screen.startActivityForResult(intent, 105);
    }

    private boolean shouldShowFreeTrialPopup() {
        // Evaluated left to right, so showFreeTrialOnKey2 is checked only when a pro popup is
        // available.
        return FreeTrialSubscriptionHelper.Companion.getProPopup(screen) != null && freeTrialStatus.showFreeTrialOnKey2();
    }

    private void showUnlockProPopup() {
        PopupConfirmUnlockPro popupConfirmUnlockPro = new PopupConfirmUnlockPro(screen, GlobalContext.get
                (GlobalContext.ANALYTICS_TRACKER), screen.getScreenIdentifier(), new PopupConfirmUnlockPro
                .ButtonPressListener() {
            @Override
            public void onNext() {
                // Nothing to do if the activity is closed
                if (screen.isActivityClosed()) {
                    return;
                }
                quitAndShowNext();
            }

            @Override
            public void onCancel() {
                // Cancelling applies the same sign-up check as advance(true): sign-up if it is
                // allowed, otherwise quit and move on.
                SignUpScreenShowHelper signUpScreenShowHelper = new SignUpScreenShowHelper(screen,
                        GlobalContext.get(GlobalContext.PREFS));
                if (!OnBoardingHandler.isNewLessonContinue() && signUpScreenShowHelper
                        .canShowSignUp()) {
                    signUpScreenShowHelper.showSignUpScreen();
                } else {
                    quitAndShowNext();
                }
            }
        }, PopupConfirmUnlockPro.TYPE.FINISH_1_FREE_LESSON);
        popupConfirmUnlockPro.showConfirmUnlockPro();
    }

    /**
     * With false, it goes straight to the next screen. With true, the sign-up screen still appears
     * only when the shared check allows it.
     */
    public void advance(boolean shouldShowSignUp) {
        if (shouldShowSignUp) {
            SignUpScreenShowHelper signUpScreenShowHelper = new SignUpScreenShowHelper(screen, GlobalContext.get
                    (GlobalContext.PREFS));
            if (!OnBoardingHandler.isNewLessonContinue() && signUpScreenShowHelper
                    .canShowSignUp()) {
                signUpScreenShowHelper.showSignUpScreen();
            } else {
                quitAndShowNext();
            }
        } else {
            quitAndShowNext();
        }
    }

    /**
     * The Pro check comes first, so the sign-up screen is considered only for Pro users. Non-Pro
     * users never reach quitAndShowNext directly from this method.
     */
    public void moveToNextLesson() {
        Preference pref = GlobalContext.get(GlobalContext.PREFS);
        SignUpScreenShowHelper signUpScreenShowHelper = new SignUpScreenShowHelper(screen, pref);

        if (!SubscriptionUtils.isElsaPro()) {
            if (shouldShowFreeTrialPopup()) {
                openFreeTrialSubscription();
            } else {
                showUnlockProPopup();
            }
        } else if (!OnBoardingHandler.isNewLessonContinue() && signUpScreenShowHelper.canShowSignUp()) {
            signUpScreenShowHelper.showSignUpScreen();
        } else {
            quitAndShowNext();
        }
    }
}
