package us.brinonex.elsa.screens.game.helper;

import android.view.View;

import us.brinonex.elsa.screens.game.base.GameInterface;

/**
 * The IELTS screen's UI helper. The screen has no game activity behind the helper, so the record
 * button and dot progress are driven from the screen's root view alone.
 */
public class IELTSUIHelper extends UIHelper {

    public IELTSUIHelper(GameInterface gameInterface, View gameView) {
        super(gameInterface, gameView);
    }
}
