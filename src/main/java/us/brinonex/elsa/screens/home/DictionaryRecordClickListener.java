package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the record button handler of a DictionaryScreen.
 */
public final class DictionaryRecordClickListener implements View.OnClickListener {

    private final DictionaryScreen handler;

    public DictionaryRecordClickListener(DictionaryScreen handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        // The field is final, so pointing clicks at another DictionaryScreen needs a new listener
        // instance.
        handler.onRecordButtonClick(view);
    }
}
