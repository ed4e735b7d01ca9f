package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the FTUE button handler of a PracticeScreen.
 */
public final class PracticeScreenClickListener implements View.OnClickListener {

    private final PracticeScreen practiceScreen;

    /**
     * The strong reference keeps this screen reachable while any view still holds this listener.
     */
    public PracticeScreenClickListener(PracticeScreen practiceScreen) {
        this.practiceScreen = practiceScreen;
    }

    @Override
    public final void onClick(View view) {
        practiceScreen.onFtueButtonClick(view);
    }
}
