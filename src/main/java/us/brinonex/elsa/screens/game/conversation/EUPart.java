package us.brinonex.elsa.screens.game.conversation;

/**
 * Who speaks a line of a video conversation: ELSA (the video) or the user.
 */
public enum EUPart {
    ELSA_PART,
    USER_PART
}
