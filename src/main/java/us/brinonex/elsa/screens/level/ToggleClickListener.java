/*
 * Passes a tap on to the levels screen's onExitClick, together with the tapped view and the
 * boolean fixed at construction, so one class covers both cases.
 */
package us.brinonex.elsa.screens.level;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
    private final LevelsScreenActivity activity;
    private final boolean enabled;

    public ToggleClickListener(LevelsScreenActivity activity, boolean enabled) {
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View v) {
        activity.onExitClick(enabled, v);
    }
}
