/*
 * Callback for the study-set list dialog: when it closes with a non-empty list, the screen shows
 * the "added to your study set" status message; an empty or null list shows nothing.
 */
package us.brinonex.elsa.screens.game.ask.elsa;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.dialogs.CustomListDialog;
import us.brinonex.elsa.utils.ListUtils;

class StudySetDialogCallback implements CustomListDialog.ViewClosedCallBack {

    final UserSearchWordScreen screen;

    StudySetDialogCallback(UserSearchWordScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onViewClosed(@NotNull ArrayList<String> arrayList) {
        if (!ListUtils.isNullOrEmpty(arrayList)) {
            screen.showStatusMessage(screen.getString(R.string.added_to_your_study_set));
        }

    }
}
