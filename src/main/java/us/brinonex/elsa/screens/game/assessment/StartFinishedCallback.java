/*
 * Links AssessmentHelper's finished callback to the intro screen: onFinish re-enables the start
 * and close taps through the listener's enableClick.
 */
package us.brinonex.elsa.screens.game.assessment;

public final class StartFinishedCallback implements AssessmentHelper.RequestFinishedCallback {
    private final AssessmentIntroScreen.StartButtonListener listener;

    public StartFinishedCallback(AssessmentIntroScreen.StartButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onFinish() {
        listener.enableClick();
    }
}
