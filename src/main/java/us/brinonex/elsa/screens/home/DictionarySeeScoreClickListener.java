package us.brinonex.elsa.screens.home;

import android.view.View;

/**
 * Forwards each onClick event to the see score handler of a DictionaryScreen.
 */
public final class DictionarySeeScoreClickListener implements View.OnClickListener {

    private final DictionaryScreen handler;

    public DictionarySeeScoreClickListener(DictionaryScreen handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        // Every click reaches the same DictionaryScreen given at construction, since the final
        // field is never reassigned.
        handler.onSeeScoreClick(view);
    }
}
