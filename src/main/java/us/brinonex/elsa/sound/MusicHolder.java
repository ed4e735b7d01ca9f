/*
 * Maps sound cues to raw audio resource ids: fixed ids for the level-finished and try-again cues,
 * and a switch on the score kind for answer feedback.
 */
package us.brinonex.elsa.sound;

import us.brinonex.elsa.R;
import us.brinonex.elsa.score.ScoreType;

public class MusicHolder {
    public static int getLevelFinishedMusic() {
        return R.raw.level_applause_end;
    }

    public static int getLevelTryAgainMusic() {
        return R.raw.level_try_again;
    }

    /**
     * Nothing here is random. Each score kind maps to one fixed resource, and a null kind falls
     * through to the almost-correct sound.
     */
    public static int getRandomScoreMusic(ScoreType scoreType) {
        if (scoreType != null) {
            switch (scoreType) {
                case CORRECT:
                    return R.raw.correct_answer;

                case ALMOST_CORRECT:
                    return R.raw.almost_correct_answer;

                case INCORRECT:
                    return R.raw.incorrect_answer;
            }
        }
        return R.raw.almost_correct_answer;
    }
}
