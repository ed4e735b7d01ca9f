/*
 * Immutable answer option. index is the option's own number, which ListeningContent compares with
 * correctIndex, so it need not match the item's position in the list.
 */
package us.brinonex.elsa.api.content.server.model;

/**
 * One answer option of a listening exercise.
 */
public class ListeningContentItem {
    private final int index;
    private final String sentence;
    private final String transcription;
    private final String imagePath;
    private final String audioPath;

    /**
     * The constructor checks none of its arguments, so any string field may be null.
     */
    public ListeningContentItem(int index, String sentence, String transcription, String imagePath, String audioPath) {
        this.index = index;
        this.sentence = sentence;
        this.transcription = transcription;
        this.imagePath = imagePath;
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getIndex() {
        return index;
    }

    public String getSentence() {
        return sentence;
    }

    public String getTranscription() {
        return transcription;
    }
}
