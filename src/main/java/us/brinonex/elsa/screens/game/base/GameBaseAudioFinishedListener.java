/*
 * Adapts the intro/outro helper's audio-finished callback to a game screen callback by forwarding
 * each onAudioFinished straight to the wrapped callback's onFinished.
 */
package us.brinonex.elsa.screens.game.base;

import us.brinonex.elsa.screens.game.helper.InfluencerIntroOutroHelper;

public final class GameBaseAudioFinishedListener implements InfluencerIntroOutroHelper.AudioFinishedListener {
    private final GameBaseActivityCallback finishedCallback;

    public GameBaseAudioFinishedListener(GameBaseActivityCallback callback) {
        finishedCallback = callback;
    }

    @Override
    public final void onAudioFinished() {
        finishedCallback.onFinished();
    }
}
