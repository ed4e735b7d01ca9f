package us.brinonex.elsa.screens.game.helper.server.handler;

/**
 * How recorded speech reaches the speech server.
 */
public enum SpeechServerConnectionMode {
    WEBSOCKET("websocket");

    private final String mode;

    SpeechServerConnectionMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String toString() {
        return mode;
    }
}
