/*
 * Click listener that passes a tap on a result row's answer area to the screen, which plays that
 * entry's reference answer audio.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.view.View;

import us.brinonex.elsa.game.ConvoGameResultEntry;

public final class AnswerAudioClickListener implements View.OnClickListener {
    private final IELTSGameResultScreen screen;
    /**
     * Each row gets its own listener, fixed to that row's entry when it is built.
     */
    private final ConvoGameResultEntry entry;

    public AnswerAudioClickListener(IELTSGameResultScreen screen, ConvoGameResultEntry entry) {
        super();
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        this.screen.playAnswerAudio(this.entry, view);
    }
}
