package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the background click handler of a DictionaryScreen.
 */
public final class DictionaryBackgroundClickListener implements View.OnClickListener {

    private final DictionaryScreen handler;

    public DictionaryBackgroundClickListener(DictionaryScreen handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view passes through unchanged, and the handler stays fixed from construction
        // for this listener's lifetime.
        handler.onBackgroundClick(view);
    }
}
