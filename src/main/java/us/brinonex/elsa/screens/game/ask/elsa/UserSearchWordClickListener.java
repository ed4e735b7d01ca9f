/*
 * Forwards each click on the view it is attached to to UserSearchWordScreen.onBookmarkClicked,
 * passing the clicked view.
 */
package us.brinonex.elsa.screens.game.ask.elsa;

import android.view.View;

public final class UserSearchWordClickListener implements View.OnClickListener {

    private final UserSearchWordScreen screen;

    public UserSearchWordClickListener(UserSearchWordScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        screen.onBookmarkClicked(view);
    }
}
