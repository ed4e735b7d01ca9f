/*
 * Click listener that passes a tap on a row's question area to the screen, which plays that
 * entry's question audio if the file exists.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.view.View;

import us.brinonex.elsa.game.ConvoGameResultEntry;

public final class QuestionAudioClickListener implements View.OnClickListener {
    private final IELTSGameResultScreen screen;
    private final ConvoGameResultEntry entry;

    public QuestionAudioClickListener(IELTSGameResultScreen screen, ConvoGameResultEntry entry) {
        super();
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        this.screen.playQuestionAudio(this.entry, view);
    }
}
