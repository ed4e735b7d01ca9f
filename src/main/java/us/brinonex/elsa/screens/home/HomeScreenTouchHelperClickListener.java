/*
 * Forwards every click to onPointerDismissed on the NavPointerLayoutListener captured at
 * construction, passing the clicked view along unchanged.
 */
package us.brinonex.elsa.screens.home;

import android.view.View;

public final class HomeScreenTouchHelperClickListener implements View.OnClickListener {
    private final NavPointerLayoutListener listener;

    public HomeScreenTouchHelperClickListener(NavPointerLayoutListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        listener.onPointerDismissed(view);
    }
}
