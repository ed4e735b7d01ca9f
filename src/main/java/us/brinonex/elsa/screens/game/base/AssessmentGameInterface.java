package us.brinonex.elsa.screens.game.base;

import java.util.Map;

/**
 * A game screen whose sentences carry reference pauses for the speech server.
 */
public interface AssessmentGameInterface extends GameInterface {

    Map<String, String> getPauseReference();
}
