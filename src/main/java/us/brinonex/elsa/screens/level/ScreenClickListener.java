/*
 * Passes a tap on to the levels screen's closeCelebrityPanel, together with the view that was
 * tapped.
 */
package us.brinonex.elsa.screens.level;

import android.view.View;

public final class ScreenClickListener implements View.OnClickListener {
    private final LevelsScreenActivity activity;

    public ScreenClickListener(LevelsScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.closeCelebrityPanel(view);
    }
}
