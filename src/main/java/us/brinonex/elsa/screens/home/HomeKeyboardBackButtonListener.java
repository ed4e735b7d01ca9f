package us.brinonex.elsa.screens.home;

import android.widget.LinearLayout;

import us.brinonex.elsa.screens.widget.CustomEditText;

/**
 * Forwards each keyboard back button press to DictionaryScreen, passing the held layout.
 */
public final class HomeKeyboardBackButtonListener implements CustomEditText.KeyboardBackButtonListener {

    private final LinearLayout layout;

    public HomeKeyboardBackButtonListener(LinearLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onBackButtonPress() {
        // This is a static call, so no DictionaryScreen instance is held; every press passes the
        // layout fixed at construction.
        DictionaryScreen.handleBackButtonPress(layout);
    }
}
