/*
 * Holds one assessment question's result. The score fields shared with other games live in
 * GameResultEntry, while the reference and user audio paths and the two phoneme lists are kept on
 * this subclass under their own JSON keys.
 */
package us.brinonex.elsa.game;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;

public class AssessmentGameResultEntry extends GameResultEntry {
    // Path of the audio file
    @SerializedName("elsa_sound_path")
    private final String elsaSoundPath;

    @SerializedName("user_sound_path")
    private final String userSoundPath;

    @SerializedName("all_phonemes")
    private final List<Phoneme> allPhonemes;

    @SerializedName("focused_phonemes")
    private final List<Phoneme> focusedPhonemes;

    /**
     * Hands the base class fresh empty lists for its answer phonemes, result phonemes and stress
     * markers, so those base getters return empty lists and phoneme data is read through
     * getAllPhonemes and getFocusedPhonemes instead. The final null goes to the base's shorter
     * constructor as the user target-phones score. That constructor in turn leaves the intonation
     * span null, the EPS score at 0f and both linkage lists empty.
     */
    public AssessmentGameResultEntry(String streamId, int exerciseId, int questionIndex, String streamSentence, int totalScore, float totalNativeScore, float overallNativeScorePercentage, float totalNativeScoreUser, float overallNativeScorePercentageUser, int challengeCount, String elsaSoundPath, String userSoundPath, List<Phoneme> allPhonemes, List<Phoneme> focusedPhonemes, Float targetPhonesScorePercentage, Integer targetPhonesScoreCount, Float wordStressScorePercentage, Integer wordStressScoreCount, Float targetStressScorePercentage, Integer targetStressScoreCount, Float sentenceProminenceScorePercentage, Integer sentenceProminenceScoreCount, Float sentenceFluencyScorePercentage, int maxScore) {
        super(streamId, exerciseId, questionIndex, streamSentence, totalScore, totalNativeScore, overallNativeScorePercentage, totalNativeScoreUser, overallNativeScorePercentageUser, challengeCount, new ArrayList<Phoneme>(), new ArrayList<Phoneme>(), new ArrayList<WordStressMarker>(), targetPhonesScorePercentage, targetPhonesScoreCount,
                wordStressScorePercentage, wordStressScoreCount, targetStressScorePercentage, targetStressScoreCount, sentenceProminenceScorePercentage, sentenceProminenceScoreCount, sentenceFluencyScorePercentage, maxScore, null);
        this.elsaSoundPath = elsaSoundPath;
        this.userSoundPath = userSoundPath;
        // Both phoneme lists are stored by reference, not copied, so later changes to the caller's
        // lists show through the getters.
        this.allPhonemes = allPhonemes;
        this.focusedPhonemes = focusedPhonemes;
    }

    public List<Phoneme> getAllPhonemes() {
        return allPhonemes;
    }

    public String getElsaSoundPath() {
        return elsaSoundPath;
    }

    public List<Phoneme> getFocusedPhonemes() {
        return focusedPhonemes;
    }

    public String getUserSoundPath() {
        return userSoundPath;
    }
}
