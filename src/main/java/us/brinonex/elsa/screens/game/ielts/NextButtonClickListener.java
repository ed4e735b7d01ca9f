/*
 * Click listener for the continue button that hands the stored previous skill score and finished
 * game data to the result screen, which then opens the score screen.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.view.View;

import us.brinonex.elsa.game.ConvoFinishedGameData;

public final class NextButtonClickListener implements View.OnClickListener {
    private final IELTSGameResultScreen screen;
    /**
     * Taken from the launching intent's "prev.skill.score" extra, 0 when that extra is absent.
     */
    private final float floatScore;
    private final ConvoFinishedGameData finishedGameData;

    public NextButtonClickListener(IELTSGameResultScreen screen, float floatScore, ConvoFinishedGameData finishedGameData) {
        super();
        this.screen = screen;
        this.floatScore = floatScore;
        this.finishedGameData = finishedGameData;
    }

    @Override
    public final void onClick(View view) {
        this.screen.openScoreScreen(this.floatScore, this.finishedGameData, view);
    }
}
