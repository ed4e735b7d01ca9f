package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the edit toggle handler of a DictionaryScreen.
 */
public final class DictionaryEditToggleClickListener implements View.OnClickListener {

    private final DictionaryScreen handler;

    public DictionaryEditToggleClickListener(DictionaryScreen handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        // The view is forwarded as received; nothing here filters repeated or rapid clicks before
        // the handler runs.
        handler.onEditToggleClick(view);
    }
}
