package us.brinonex.elsa.screens.game.helper;

import android.view.View;

import us.brinonex.elsa.screens.game.base.GameInterface;

/**
 * The UI helper of the screens that practise single searched words or phrases (dictionary,
 * custom lists, assessment). They have no game activity, so only the views are driven; the record
 * button comes back once the score has arrived.
 */
public class SearchScreenUIHelper extends UIHelper {

    public SearchScreenUIHelper(GameInterface gameInterface, View gameView) {
        super(gameInterface, gameView);
    }

    @Override
    public void hideDotProgress() {
        super.hideDotProgress();
        resetRecordButton();
    }
}
