/*
 * Reacts to the study-set dialog closing. When the returned list of study set names is non-empty,
 * it has the word stress screen show its added-to-study-set message; otherwise nothing happens.
 */
package us.brinonex.elsa.screens.game.curriculum;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

import us.brinonex.elsa.R;
import us.brinonex.elsa.screens.dialogs.CustomListDialog;
import us.brinonex.elsa.utils.ListUtils;

class StudySetCallback implements CustomListDialog.ViewClosedCallBack {
    final WordStressGameScreen screen;

    StudySetCallback(WordStressGameScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onViewClosed(@NotNull ArrayList<String> studySetName) {
        if (!ListUtils.isNullOrEmpty(studySetName)) {
            WordStressGameScreen wordStressGameScreen = this.screen;
            wordStressGameScreen.showAddedToStudySet(wordStressGameScreen.getString(R.string.added_to_your_study_set));
        }
    }
}
