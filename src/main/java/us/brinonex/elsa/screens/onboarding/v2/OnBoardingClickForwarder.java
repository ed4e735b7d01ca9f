/*
 * Forwards every click, with the clicked view, to onLoginClicked on the onboarding activity given
 * to the constructor.
 */
package us.brinonex.elsa.screens.onboarding.v2;

import android.view.View;

public final class OnBoardingClickForwarder implements View.OnClickListener {
    private final ElsaOnBoardingV2BaseScreenActivity activity;

    public OnBoardingClickForwarder(ElsaOnBoardingV2BaseScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.onLoginClicked(view);
    }
}
