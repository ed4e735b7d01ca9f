package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the dictionary tab handler of a DictionaryScreen.
 */
public final class DictionaryTabClickListener implements View.OnClickListener {

    private final DictionaryScreen handler;

    public DictionaryTabClickListener(DictionaryScreen handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        // The view is forwarded unchanged, and a null handler fails here with
        // NullPointerException, not at construction.
        handler.onDictionaryTabClicked(view);
    }
}
