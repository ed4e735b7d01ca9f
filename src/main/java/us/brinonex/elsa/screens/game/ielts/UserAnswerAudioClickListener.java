/*
 * Click listener on a row's ear area that makes the screen play the user's own recorded answer for
 * that entry, stopping any sound already playing.
 */
package us.brinonex.elsa.screens.game.ielts;

import android.view.View;

import us.brinonex.elsa.game.ConvoGameResultEntry;

public final class UserAnswerAudioClickListener implements View.OnClickListener {
    private final IELTSGameResultScreen screen;
    private final ConvoGameResultEntry entry;

    public UserAnswerAudioClickListener(IELTSGameResultScreen screen, ConvoGameResultEntry entry) {
        super();
        this.screen = screen;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        this.screen.playUserAnswerAudio(this.entry, view);
    }
}
