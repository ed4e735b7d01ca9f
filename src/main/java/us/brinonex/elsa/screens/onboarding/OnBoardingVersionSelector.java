package us.brinonex.elsa.screens.onboarding;

import us.brinonex.elsa.firebase.model.OnBoardingVersionModel;
import us.brinonex.elsa.screens.onboarding.v2.ElsaOnBoardingV2BaseScreenActivity;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Picks the onboarding flow from the "flag_onboarding" remote config: versions 4 and 4.2 (and a
 * missing flag, which OnBoardingHandler reads as 4.2) use the pager flow, any other version the
 * introduction flow.
 */
public class OnBoardingVersionSelector {

    public static Class getOnBoardingClass() {
        OnBoardingVersionModel model = OnBoardingHandler.getFirebaseOnBoarding();
        if (model == null
                || StringUtils.equals(model.getVersion(), OnBoardingVersion.V4.getVersion())
                || StringUtils.equals(model.getVersion(), OnBoardingVersion.V4_2.getVersion())) {
            return ElsaOnBoardingV2BaseScreenActivity.class;
        }
        return ElsaIntroductionAndOnBoardingScreenActivity.class;
    }
}
