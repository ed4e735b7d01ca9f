package us.brinonex.elsa.screens.game.curriculum;

/**
 * What ELSA's chat box is currently saying on a game screen.
 */
public enum ElsaMessageType {
    INTRO,
    QUESTION,
    USER_TRY,
    RECORDING,
    RECORDER_CHECKING,
    NOT_SURE,
    HINT,
    AUTOMATED_FEEDBACK,
    VIDEO_PLAY_INPROGRESS
}
