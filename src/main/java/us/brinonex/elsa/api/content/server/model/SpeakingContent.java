package us.brinonex.elsa.api.content.server.model;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.MapUtility;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.TranscriptArpabet;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;

/**
 * The sentence the user says in an exercise, with its reference audio, scoring targets (phonemes,
 * stress markers, links) and the help material shown around it. Paths are relative to the
 * lesson's resource directory.
 *
 * helpI18n and globalHintsI18n are objects keyed by language code; their toString() is the JSON
 * text that JsonStringFromLang reads.
 */
public class SpeakingContent {
    private String sentence;
    private Map<String, String> sentenceI18n;
    private String audioPath;
    private String audioLink;
    private String audioGlobalHintPath;
    private String audioGlobalHintLink;
    private String globalHint;
    private JsonObject globalHintsI18n;
    private JsonObject helpI18n;
    private List<Phoneme> phonemes;
    private List<WordStressMarker> stressMarkers;
    private String transcription;
    private List<TranscriptArpabet> transcriptionArpabet;
    private List<Video> videos;
    private Map<String, List<Video>> videosI18n;
    private List<Challenge.Description> description;
    private Map<String, String> descriptionI18n;
    private String example;
    private String imagePath;
    private List<Link> sentenceLinks;
    private LessonVideo lessonVideo;
    private LessonVideo paddingVideo;
    private transient List<Linkage> linkageList;

    public String getAudioGlobalHintLink() {
        return audioGlobalHintLink;
    }

    public String getAudioGlobalHintPath() {
        return audioGlobalHintPath;
    }

    public String getAudioLink() {
        return audioLink;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public List<Challenge.Description> getDescription() {
        return description;
    }

    public Map<String, String> getDescriptionI18n() {
        return descriptionI18n;
    }

    /**
     * The description in lang. Null when the content has no description map (older lessons list
     * their descriptions in getDescription() instead); with addFallback the default language's
     * text stands in for a missing translation.
     */
    public String getDescriptionI18n(String lang, boolean addFallback) {
        return MapUtility.loadValueFromLang(lang, descriptionI18n, null, addFallback);
    }

    public String getExample() {
        return example;
    }

    public String getGlobalHint() {
        return globalHint;
    }

    public JsonObject getGlobalHintsI18n() {
        return globalHintsI18n;
    }

    public JsonObject getHelpI18n() {
        return helpI18n;
    }

    public String getImagePath() {
        return imagePath;
    }

    public LessonVideo getLessonVideo() {
        return lessonVideo;
    }

    public List<Linkage> getLinkageList() {
        return linkageList;
    }

    public LessonVideo getPaddingVideo() {
        return paddingVideo;
    }

    public List<Phoneme> getPhonemes() {
        return phonemes;
    }

    public String getSentence() {
        return sentence;
    }

    public Map<String, String> getSentence_i18n() {
        return sentenceI18n;
    }

    public List<Link> getSentenceLinks() {
        return sentenceLinks;
    }

    public List<WordStressMarker> getStressMarkers() {
        return stressMarkers;
    }

    public String getTranscription() {
        return transcription;
    }

    public List<TranscriptArpabet> getTranscriptionArpabet() {
        return transcriptionArpabet;
    }

    public List<Video> getVideos() {
        return videos;
    }

    public Map<String, List<Video>> getVideosI18n() {
        return videosI18n;
    }

    public void setLinkageList(List<Linkage> linkageList) {
        this.linkageList = linkageList;
    }
}
