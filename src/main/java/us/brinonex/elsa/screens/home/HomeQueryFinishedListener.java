/*
 * On a successful query, the DictionaryHelper callback calls the static
 * DictionaryScreen.exitEditModeOf on the screen captured at construction, which takes that screen
 * out of edit mode.
 */
package us.brinonex.elsa.screens.home;

import us.brinonex.elsa.screens.helper.DictionaryHelper;

public final class HomeQueryFinishedListener implements DictionaryHelper.QueryFinishedListener {
    private final DictionaryScreen screen;

    public HomeQueryFinishedListener(DictionaryScreen dictionaryScreen) {
        screen = dictionaryScreen;
    }

    @Override
    public final void onFinishedSuccessfully() {
        DictionaryScreen.exitEditModeOf(screen);
    }
}
