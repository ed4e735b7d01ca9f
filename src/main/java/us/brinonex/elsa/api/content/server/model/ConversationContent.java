/*
 * The fields have no constructor or setters, so they can only be set reflectively, as a JSON
 * library does; any key the data lacks leaves its field null, and the getters return the stored
 * references as they are.
 */
package us.brinonex.elsa.api.content.server.model;

import java.util.Map;

/**
 * The question side of a conversation exercise: the line the other speaker says.
 */
public class ConversationContent {
    private String sentence;
    private Map<String, String> sentenceI18n;
    private String audioPath;
    private String iconId;
    private String transcription;
    private LessonVideo lessonVideo;

    public String getAudioPath() {
        return audioPath;
    }

    public String getIconId() {
        return iconId;
    }

    public LessonVideo getLessonVideo() {
        return lessonVideo;
    }

    public String getSentence() {
        return sentence;
    }

    public Map<String, String> getSentenceI18n() {
        return sentenceI18n;
    }

    public String getTranscription() {
        return transcription;
    }
}
