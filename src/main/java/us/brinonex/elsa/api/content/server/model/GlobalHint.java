/*
 * Immutable hint: its text plus an audio path and an audio link, all set once in the constructor
 * and returned unchanged by the getters.
 */
package us.brinonex.elsa.api.content.server.model;

public class GlobalHint {
    private final String text;
    private final String audioPath;
    private final String audioLink;

    public GlobalHint(String text, String audioPath, String audioLink) {
        this.text = text;
        this.audioPath = audioPath;
        this.audioLink = audioLink;
    }

    public String getAudioLink() {
        return audioLink;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getText() {
        return text;
    }
}
