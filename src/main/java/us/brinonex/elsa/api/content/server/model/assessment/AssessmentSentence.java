/*
 * Model of one assessment sentence: the text to say, the reference audio and background image as
 * remote URL plus local name, and the reference pronunciation data (stress markers, phonemes,
 * per-word ARPAbet and IPA transcripts, and a pause reference map). It has no declared constructor
 * and no setters, so its private fields stay null unless filled reflectively, as a JSON mapper
 * does. Each getter returns the stored reference unchanged.
 */
package us.brinonex.elsa.api.content.server.model.assessment;

import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

/**
 * One sentence of an assessment. audioPath and bgImage are the local names under the assessment
 * directory that audioUrl and bgUrl are downloaded to.
 */
public class AssessmentSentence {
    private String sentence;
    private String audioPath;
    private String audioUrl;
    private String bgImage;
    private String bgUrl;
    /**
     * These lists reuse the speech server receiver types, so this content model shares its shapes
     * with the speech results.
     */
    private List<WordStressMarker> stressMarkers;
    private List<Phoneme> phonemes;
    private List<TranscriptArpabet> transcriptArpabet;
    private Map<String, String> pauseReference;

    public String getAudioPath() {
        return audioPath;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getBgImage() {
        return bgImage;
    }

    public String getBgUrl() {
        return bgUrl;
    }

    public Map<String, String> getPauseReference() {
        return pauseReference;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }

    public String getSentence() {
        return sentence;
    }

    public List<WordStressMarker> getStressMarkers() {
        return stressMarkers;
    }

    public List<TranscriptArpabet> getTranscriptArpabet() {
        return transcriptArpabet;
    }
}
