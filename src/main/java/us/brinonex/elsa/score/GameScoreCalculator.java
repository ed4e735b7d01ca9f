/*
 * Turns a speech-recognition result for one exercise into what the game shows and counts:
 * per-phoneme, stress-marker and linkage annotations, a total score, a maximum score and the
 * nativeness percentages. All the work happens in the constructor. It copies the percentages from
 * the result, then picks a scoring routine by game type; with no result it marks content items as
 * warnings instead. Last, it sets the maximum and native scores by game type. Scoring routines
 * match result items to content items by character index ranges and write the chosen score types
 * onto the objects, so getters can hand back the content's or the result's own objects.
 * combineStressMarkers can also be called on its own as a static helper.
 */
package us.brinonex.elsa.score;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import us.brinonex.elsa.api.content.server.model.GenericContent;
import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.Feedback;
import us.brinonex.elsa.api.speech.server.model.receiver.PerPhoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.SpeechRecorderResult;
import us.brinonex.elsa.api.speech.server.model.receiver.StreamScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.StressMarkerScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordFeedbackResult;
import us.brinonex.elsa.api.speech.server.model.receiver.WordLinkage;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.screens.game.curriculum.model.Linkage;
import us.brinonex.elsa.screens.game.helper.GameSummaryTracker;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * All scoring runs once, inside the constructor; afterwards the instance is only read through its
 * getters, and no getter recomputes anything.
 */
public class GameScoreCalculator {
    private final GenericContent content;
    private final GameType gameType;
    private final float overallScorePercentage;
    private final float overallScorePercentageUser;
    private final SpeechRecorderResult result;
    /**
     * Points earned, summed by the scoring routines during construction; compare it with maxScore,
     * which the constructor's switch sets only after scoring.
     */
    private int totalScore;
    private int maxScore;
    private float totalNativeScore;
    private float totalNativeScoreUser;
    /**
     * True when the result counts as no usable speech (see isNoSpeechWarning); the scoring
     * routines then keep content items unscored instead of merging in the result's.
     */
    private boolean showErrorNotice;
    private final ScoreType scoreType;
    private Float sentenceProminenceScorePercentage;
    private Float nsPercentage = null;
    private Float nsPercentageUser = null;
    private Integer nsCount = null;
    private Float wssTargetPercentage = null;
    private Integer wssTargetCount = null;
    private Float wssPercentage = null;
    private Integer wssCount = null;
    private Integer sisCount = null;
    private Float flsPercentage = null;
    private Float intonationPercentage = null;
    private Float epsScorePercentage = null;
    private Float fluencyScoreConfidence = null;
    private Float targetLinkageScorePercentageUser = null;
    private final GameSummaryTracker summaryTracker;

    /**
     * Output lists start empty; for game types whose scoring routine does not replace them, the
     * getters return these empty lists.
     */
    private List<WordStressMarker> resultStressMarkers = new ArrayList<>();
    private List<Phoneme> resultPhonemes = new ArrayList<>();
    /**
     * Result-side phonemes carrying the chosen score types, unlike resultPhonemes, which follow
     * the content's phoneme boundaries.
     */
    private List<Phoneme> fullPhonemesWithResult = new ArrayList<>();
    private List<Linkage> regularLinkages = new ArrayList<>();
    private List<Linkage> advancedLinkages = new ArrayList<>();
    /**
     * Read from the remote config key flag_limit_red; together with a summary tracker it lets
     * scorePhonemes soften a red phoneme to a warning when an earlier chance on that phoneme
     * already failed.
     */
    private final boolean limitRedFlag;
    /**
     * Set by scorePhonemes once at least one phoneme was softened; it turns the exercise's score
     * type into ALMOST_CORRECT and makes copyPhonemesWithScoreTypes carry the softened types over.
     */
    private boolean fakeYellowShown = false;

    public GameScoreCalculator(GenericContent content, GameType gameType) {
        this(content, gameType, null, null);
    }

    public GameScoreCalculator(GenericContent content, GameType gameType, SpeechRecorderResult result) {
        this(content, gameType, result, null);
    }

    public GameScoreCalculator(GenericContent content, GameType gameType, SpeechRecorderResult result, GameSummaryTracker summaryTracker) {
        this.content = content;
        this.gameType = gameType;
        this.result = result;
        this.summaryTracker = summaryTracker;
        this.totalScore = 0;
        this.maxScore = 0;
        this.totalNativeScore = 0;
        this.totalNativeScoreUser = 0;

        if (result != null) {
            // Assigned before the scoring call below, because scorePhonemes reads it; with no
            // remote config available the flag is off.
            limitRedFlag = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) != null ? GlobalContext.get(
                    GlobalContext.FIREBASE_REMOTE_CONFIG).getBoolean("flag_limit_red") : false;
            this.overallScorePercentage = result.getNativeScorePercentage();
            this.overallScorePercentageUser = result.getNativenessScorePercentageUser();
            this.epsScorePercentage = result.getEpsScorePercentage(); // EPS PERCENTAGE
            this.nsPercentageUser = result.getTargetPhonesScorePercentageUser();
            this.nsPercentage = result.getTargetPhonesScorePercentage();
            this.nsCount = result.getTargetPhonesScoreCount();
            this.wssPercentage = result.getWordStressScorePercentage();
            this.wssCount = result.getWordStressScoreCount();
            this.wssTargetPercentage = result.getTargetStressScorePercentage();
            this.wssTargetCount = result.getTargetStressScoreCount();
            this.sentenceProminenceScorePercentage = result.getSentenceProminenceScore();
            this.sisCount = result.getSentenceProminenceScoreCount();
            this.flsPercentage = result.getSentenceFluencyScorePercentage();
            this.intonationPercentage = result.getIntonationScorePercentage();
            this.targetLinkageScorePercentageUser = result.getTargetLinkageScorePercentageUser();
            this.fluencyScoreConfidence = result.getFluencyScoreConfidence();
            // Scoring comes last in this branch because every routine reads the percentages and
            // the flag set above; it also fills totalScore and the output lists as side effects.
            this.scoreType = getScoreTypeForExercise();
        } else {
            this.overallScorePercentage = 0;
            this.overallScorePercentageUser = 0;
            this.sentenceProminenceScorePercentage = 0f;
            this.limitRedFlag = false;
            // Without a result there is nothing to score, so content items are shown as warnings
            // and the score type is ALMOST_CORRECT.
            this.scoreType = determineScoreType();
        }

        // Runs after scoring, so any native score a scoring routine set is overwritten here;
        // maxScore is set only in the listed cases and stays 0 otherwise.
        switch (gameType) {
            case ASSESSMENT:
                // Assessment is worth a single CORRECT score whatever its phoneme count, and uses
                // the overall percentages directly.
                this.maxScore = ScoreType.CORRECT.getScore();
                this.totalNativeScore = overallScorePercentage;
                this.totalNativeScoreUser = overallScorePercentageUser;
                break;

            case PRONUNCIATION:
            case CONVERSATION:
            case VIDEO_CONVERSATION:
                // Correct pronunciation exercises have a point for each phoneme.
                this.maxScore = (ListUtils.isNullOrEmpty(content.getPhonemes()) ? 1 : content.getPhonemes().size()) *
                        ScoreType.CORRECT.getScore();
                // Example: four content phonemes give a maxScore of four CORRECT scores, and no
                // content phonemes give one. Both native totals prefer the target-phones
                // percentages and fall back to the overall ones when the result lacks them.
                this.totalNativeScore = this.nsPercentage != null ? nsPercentage : this.overallScorePercentage;
                this.totalNativeScoreUser = this.nsPercentageUser != null ? nsPercentageUser : this.overallScorePercentageUser;
                break;

            case IELTS:
                // Correct pronunciation exercises have a point for each phoneme.
                this.maxScore = (ListUtils.isNullOrEmpty(content.getPhonemes()) ? 1 : content.getPhonemes().size()) *
                        ScoreType.CORRECT.getScore();
                this.totalNativeScore = this.nsPercentage != null ? nsPercentage : this.overallScorePercentage;
                this.totalNativeScoreUser = this.nsPercentageUser != null ? nsPercentageUser : this.overallScorePercentageUser;
                break;

            case PRONUNCIATION_LINKAGE:
                // Linkage exercises use the target linkage percentage for both native totals, or 0
                // when it is absent, with no fallback to the overall percentage.
                this.maxScore = (ListUtils.isNullOrEmpty(content.getPhonemes()) ? 1 :
                        content.getPhonemes().size()) * ScoreType.CORRECT.getScore();
                this.totalNativeScoreUser = this.targetLinkageScorePercentageUser != null ?
                        targetLinkageScorePercentageUser : 0;
                this.totalNativeScore = totalNativeScoreUser;
                break;

            case WORD_STRESS:
                // Correct word stress exercises have a point for each stress marker, so if a
                // sentence is correct the user will get # stress markers points.
                maxScore = (ListUtils.isNullOrEmpty(content.getStressMarkers()) ? 1 : content.getStressMarkers().size()) *
                        ScoreType.CORRECT.getScore();
                // Both totals use the target stress percentage; when it is missing, both fall back
                // to the user overall percentage, the non-user total included.
                this.totalNativeScore = this.wssTargetPercentage != null ? wssTargetPercentage : this.overallScorePercentageUser;
                this.totalNativeScoreUser = this.wssTargetPercentage != null ? wssTargetPercentage : this.overallScorePercentageUser;
                break;

            case SENTENCE_STRESS:
                // Correct sentence stress exercises have one point.
                this.maxScore = ScoreType.CORRECT.getScore();
                // Prominence is set to 0 when there is no result, so these totals are then 0; with
                // a result, a missing prominence falls back to the user overall percentage.
                this.totalNativeScore = this.sentenceProminenceScorePercentage != null ? this.sentenceProminenceScorePercentage : this.overallScorePercentageUser;
                this.totalNativeScoreUser = this.sentenceProminenceScorePercentage != null ? this.sentenceProminenceScorePercentage : this.overallScorePercentageUser;
                break;

            default:
                // Other game types, CONVERSATION_LINKAGE among them, keep maxScore at 0 and report
                // the user overall percentage for both totals.
                this.totalNativeScore = this.overallScorePercentageUser;
                this.totalNativeScoreUser = this.overallScorePercentageUser;
                break;
        }
    }

    /**
     * Other game types get a null scoreType.
     */
    private ScoreType getScoreTypeForExercise() {
        // Only called when a result exists, since each routine reads it. Each routine also fills
        // the output lists and totalScore, and its return value becomes scoreType.
        switch (gameType) {
            case PRONUNCIATION:
            case ASSESSMENT:
            case CONVERSATION:
            case VIDEO_CONVERSATION:
            case IELTS:
                return scorePhonemes(content.getPhonemes());
            case WORD_STRESS:
                return scoreWordStress(content.getStressMarkers());
            case SENTENCE_STRESS:
                return scoreStressMarkers(content.getStressMarkers());
            case PRONUNCIATION_LINKAGE:
            case CONVERSATION_LINKAGE:
                return scoreLinkages(content.getPhonemes(), content.getLinkages());
            default:
                return null;
        }
    }

    /**
     * VIDEO_CONVERSATION, IELTS and the linkage types reach the default here, so their lists stay
     * empty and totalScore stays 0.
     */
    private ScoreType determineScoreType() {
        switch (gameType) {
            case PRONUNCIATION:
            case ASSESSMENT:
            case CONVERSATION:
                return markPhonemesWarning(content.getPhonemes());
            case WORD_STRESS:
                return markStressMarkersWarning(content.getStressMarkers());
            case SENTENCE_STRESS:
                return markStressMarkersWarning(content.getStressMarkers());
            default:
                return ScoreType.ALMOST_CORRECT;
        }
    }

    /**
     * Builds a fresh warning-typed copy of each content phoneme, keeping only the skill id and
     * character range: nativeness is 0, feedback and per-phonemes are null and the IPA indices are
     * -1. Each copy adds the WARNING score to totalScore, so three phonemes add three WARNING
     * scores. The phoneme list must not be null.
     */
    private ScoreType markPhonemesWarning(List<Phoneme> phonemes) {
        List<Phoneme> resultPhonemes = new ArrayList<>();
        PhonemeScoreType scoreType = PhonemeScoreType.WARNING;
        for (Phoneme phoneme : phonemes) {
            Phoneme modifiedPhoneme = new Phoneme(phoneme.getSkillId(), 0f, 0f, scoreType.toString(),
                    phoneme.getStartIndex(), phoneme.getEndIndex(), null, -1, -1, null);
            resultPhonemes.add(modifiedPhoneme);
            totalScore += scoreType.getScore();
        }
        this.totalNativeScore = 0f;
        this.totalNativeScoreUser = 0f;
        // Both display lists point to the same list object here.
        this.fullPhonemesWithResult = resultPhonemes;
        this.resultPhonemes = resultPhonemes;
        return ScoreType.ALMOST_CORRECT;
    }

    /**
     * Same idea for stress markers. Each content marker is copied with its positions, word, phone
     * and prosody fields, but with a WARNING decision, the HIGH score and zero nativeness, and it
     * adds the WARNING decision score to totalScore. Used for both word and sentence stress.
     */
    private ScoreType markStressMarkersWarning(List<WordStressMarker> phonemes) {
        List<WordStressMarker> resultMarkers = new ArrayList<>();
        DecisionScoreType decisionScoreType = DecisionScoreType.WARNING;
        for (WordStressMarker marker : phonemes) {
            WordStressMarker modifiedMarker = new WordStressMarker(marker.getSkillId(), 0f, 0f,
                    marker.getWordStartIndex(), marker.getWordEndIndex(), marker.getStartIndex(),
                    marker.getEndIndex(), decisionScoreType.getDecision(),
                    StressMarkerScoreType.HIGH.getScore(), marker.getWord(), marker.getPhone(),
                    marker.getChars(), marker.getProminence(), marker.getDuration());
            resultMarkers.add(modifiedMarker);
            totalScore += decisionScoreType.getScore();
        }
        this.resultStressMarkers = resultMarkers;
        this.totalNativeScore = 0f;
        this.totalNativeScoreUser = 0f;
        return ScoreType.ALMOST_CORRECT;
    }

    /**
     * Produces one entry per content phoneme, or the content phonemes themselves under a no-speech
     * notice, gives each a score type and sums their scores. The returned type is the result's
     * overall target-phones type, unless a phoneme was softened, which forces ALMOST_CORRECT.
     */
    private ScoreType scorePhonemes(List<Phoneme> phonemes) {
        showErrorNotice = gameType.isPronunciationExercise() && isNoSpeechWarning();
        // Under a notice the content list itself is used, so the score types set below land on the
        // content's own phoneme objects.
        resultPhonemes = showErrorNotice ? phonemes : mergePhonemes(result.getPhonemes(), phonemes);
        PhonemeScoreType scoreType = showErrorNotice ? PhonemeScoreType.NO_SCORE :
                ScoreType.fromScoreType(result.getTargetPhonesScoreTypeUser());
        // Each phoneme keeps its own merged type, falling back to the overall type and then to
        // NO_SCORE. That type is applied to the phoneme and its per-phonemes, and each adds its
        // score to totalScore.
        // Without result phonemes the list holds the content's own phonemes, with no merged type.
        boolean merged = !showErrorNotice && !ListUtils.isNullOrEmpty(result.getPhonemes());
        for (Phoneme phoneme : resultPhonemes) {
            PhonemeScoreType phonemeScoreType = merged ? phoneme.getScoreType() : scoreType;
            if (phonemeScoreType == null) {
                phonemeScoreType = scoreType;
            }
            if (phonemeScoreType == null) {
                phonemeScoreType = PhonemeScoreType.NO_SCORE;
            }

            // Java groups this as (no notice and NO_SCORE, or ERROR), then applies the remaining
            // checks. A red or unscored phoneme is shown as WARNING only when the flag is on, a
            // tracker exists and the tracker reports an earlier failed chance on that phoneme.
            // Under a notice a NO_SCORE phoneme is never softened.
            if ((!showErrorNotice && phonemeScoreType == PhonemeScoreType.NO_SCORE ||
                    phonemeScoreType == PhonemeScoreType.ERROR) && limitRedFlag && summaryTracker != null &&
                    summaryTracker.isAnyPrevChanceFailed(phoneme)) {
                phonemeScoreType = PhonemeScoreType.WARNING;
                fakeYellowShown = true;
            }

            // Writes the type's string form back onto the phoneme; the loop below copies it to
            // each non-null per-phoneme so the detail view matches.
            phoneme.setScoreType(phonemeScoreType.toString());

            List<PerPhoneme> perPhonemes = phoneme.getPerPhonemes();
            if (!ListUtils.isNullOrEmpty(perPhonemes)) {
                for (PerPhoneme perPhoneme : perPhonemes) {
                    if (perPhoneme != null) {
                        perPhoneme.setScoreType(phonemeScoreType.toString());
                    }
                }
            }

            // Example: types NORMAL, WARNING and ERROR add those three scores in turn, while a
            // softened phoneme adds the WARNING score instead of the ERROR one.
            totalScore += phonemeScoreType.getScore();
        }

        // With speech, the full list is built from the result's own phonemes; under a notice it is
        // the content list.
        fullPhonemesWithResult = !showErrorNotice ? copyPhonemesWithScoreTypes() : phonemes;

        return fakeYellowShown ? ScoreType.ALMOST_CORRECT : result.getTargetPhonesScoreTypeUser();
    }

    /**
     * Returns a new list holding the result's phoneme objects, not copies, so any type set here
     * changes the result's phonemes. Only when a phoneme was softened does each result phoneme
     * take the type of the best matching merged phoneme inside its range, so the full view shows
     * the same yellow.
     */
    private List<Phoneme> copyPhonemesWithScoreTypes() {
        List<Phoneme> clonePhonemes = new ArrayList<>();
        clonePhonemes.addAll(result.getPhonemes());

        if (fakeYellowShown && limitRedFlag && summaryTracker != null) {
            for (Phoneme cloneMe : clonePhonemes) {
                Phoneme useMe = bestMatchingPhoneme(cloneMe, resultPhonemes);
                if (useMe != null && useMe.getScoreType() != null) {
                    cloneMe.setScoreType(useMe.getScoreType().toString());
                }
            }
        }

        return clonePhonemes;
    }

    /**
     * Maps result phonemes onto content phoneme boundaries. For each content phoneme it picks the
     * best matching result phoneme inside its range for feedback, IPA span and per-phonemes,
     * averages nativeness over the covered characters and takes the worst score type found there.
     * Without result phonemes the content phonemes come back as they are; with neither list, the
     * result is empty.
     */
    private List<Phoneme> mergePhonemes(List<Phoneme> resultPhonemes, List<Phoneme> contentPhonemes) {
        List<Phoneme> merge = new ArrayList<>();

        if (resultPhonemes != null && !resultPhonemes.isEmpty()) {
            for (Phoneme contentPhoneme : contentPhonemes) {
                Phoneme useMe = bestMatchingPhoneme(contentPhoneme, resultPhonemes);

                List<PerPhoneme> perPhonemes = new ArrayList<>();
                List<PerPhoneme> usePerPhonemes = useMe != null ? useMe.getPerPhonemes() : null;
                if (!ListUtils.isNullOrEmpty(usePerPhonemes)) {
                    for (PerPhoneme usePerPhoneme : usePerPhonemes) {
                        // Per-phonemes are rebuilt as new objects, so scorePhonemes can set their
                        // score type without touching the result's per-phonemes.
                        PerPhoneme clonePerPhoneme = new PerPhoneme(usePerPhoneme.getStartIndexIPA(),
                                usePerPhoneme.getEndIndexIPA(), usePerPhoneme.getTrans(),
                                usePerPhoneme.getTransArphabet(), usePerPhoneme.getErrorType(),
                                usePerPhoneme.getScoreTypeRaw(), usePerPhoneme.getFeedbackList());
                        perPhonemes.add(clonePerPhoneme);
                    }
                }

                // Each merged entry is a new Phoneme, so later score type updates do not reach the
                // content's phonemes on this path.
                Phoneme modifiedPhoneme = new Phoneme(contentPhoneme.getSkillId(),
                        averageNativeness(contentPhoneme, resultPhonemes),
                        averageUserNativeness(contentPhoneme, resultPhonemes),
                        worstPhonemeScoreType(contentPhoneme, resultPhonemes),
                        contentPhoneme.getStartIndex(), contentPhoneme.getEndIndex(),
                        useMe != null ? useMe.getFeedbackList() : null,
                        useMe != null ? useMe.getStartIndexIPA() : -1,
                        useMe != null ? useMe.getEndIndexIPA() : -1,
                        perPhonemes);

                merge.add(modifiedPhoneme);
            }
        } else if (contentPhonemes != null && !contentPhonemes.isEmpty()) {
            merge.addAll(contentPhonemes);
        }

        return merge;
    }

    /**
     * Linkage exercises use one overall linkage type for everything. It is written onto every
     * merged phoneme and its per-phonemes, multiplied by the target linkage count for totalScore
     * and stamped on the regular linkages. The advanced linkages instead take each word's own user
     * linkage type.
     */
    private ScoreType scoreLinkages(List<Phoneme> phonemes, List<Linkage> linkages) {
        showErrorNotice = gameType.isPronunciationExercise() && isNoSpeechWarning();
        resultPhonemes = showErrorNotice ? phonemes : mergePhonemes(result.getPhonemes(), phonemes);
        PhonemeScoreType scoreTypePronunciation = showErrorNotice ? PhonemeScoreType.NO_SCORE :
                ScoreType.fromScoreType(result.getLinkageScoreType());
        if (scoreTypePronunciation == null) {
            scoreTypePronunciation = PhonemeScoreType.NO_SCORE;
        }

        for (Phoneme phoneme : resultPhonemes) {
            List<PerPhoneme> perPhonemes = phoneme.getPerPhonemes();

            phoneme.setScoreType(scoreTypePronunciation.toString());

            if (!ListUtils.isNullOrEmpty(perPhonemes)) {
                for (PerPhoneme perPhoneme : perPhonemes) {
                    if (perPhoneme != null) {
                        perPhoneme.setScoreType(scoreTypePronunciation.toString());
                    }
                }
            }
        }

        // Replaces totalScore rather than adding to it. Example: a type whose score is 2 with a
        // target linkage count of 3 gives 6.
        totalScore = scoreTypePronunciation.getScore() * (result != null ? result.getTargetLinkageScoreCount() : 1);
        fullPhonemesWithResult = !showErrorNotice ? copyPhonemesWithScoreTypes() : phonemes;
        // Under a notice both linkage lists are the content linkages, unchanged.
        regularLinkages = showErrorNotice ? linkages : buildLinkages(linkages, scoreTypePronunciation, false);
        advancedLinkages = !showErrorNotice ? buildLinkages(linkages, scoreTypePronunciation, true) : linkages;
        // Returns the result's linkage type itself, not the NO_SCORE used under a notice or when
        // the type has no mapping.
        return result.getLinkageScoreType();
    }

    /**
     * Returns new Linkage objects with the content's ranges and phrase index plus a chosen type
     * name. If nothing was built, because there are no content linkages or the advanced variant
     * has no word feedback, the content list comes back unchanged.
     */
    private List<Linkage> buildLinkages(List<Linkage> linkages, PhonemeScoreType scoreTypePronunciation,
                                        boolean forWordFeedback) {
        if (result == null) {
            return linkages;
        }

        List<Linkage> contentLinkages = new ArrayList<>();

        if (forWordFeedback) {
            List<WordFeedbackResult> wordFeedbackResults = result.getWordFeedbackResults();
            if (!ListUtils.isNullOrEmpty(wordFeedbackResults)) {
                for (Linkage linkage : linkages) {
                    // Each linkage defaults to NONE and takes the user linkage type of the first
                    // word feedback whose range contains it. Example: a linkage at 5..6 inside a
                    // word at 3..8 takes that word's type. If that word has no linkage data, the
                    // search still stops there and NONE stays, even when a later word also
                    // contains the linkage.
                    String scoreType = ScoreType.NONE.getScoreType();

                    for (WordFeedbackResult wordFeedbackResult : wordFeedbackResults) {
                        if (linkage.getStartIndex() >= wordFeedbackResult.getStartIndex() &&
                                linkage.getEndIndex() <= wordFeedbackResult.getEndIndex()) {
                            WordLinkage wordLinkage = wordFeedbackResult.getLinkage();
                            if (wordLinkage != null && wordLinkage.getScoreLinkageTypeUser() != null) {
                                scoreType = PhonemeScoreType.fromName(
                                        wordLinkage.getScoreLinkageTypeUser()).getName();
                            }
                            break;
                        }
                    }

                    contentLinkages.add(new Linkage(linkage.getStartIndex(), linkage.getEndIndex(),
                            linkage.getPhraseIndex(), scoreType));
                }
            }
        } else {
            for (Linkage linkage : linkages) {
                contentLinkages.add(new Linkage(linkage.getStartIndex(), linkage.getEndIndex(),
                        linkage.getPhraseIndex(), scoreTypePronunciation.getName()));
            }
        }

        return !ListUtils.isNullOrEmpty(contentLinkages) ? contentLinkages : linkages;
    }

    /**
     * Averages over every character index of the content phoneme. For each index it reads the
     * first result phoneme covering it and skips indexes that no result phoneme covers. Example:
     * range 3..5 with one result phoneme at 3..4 scoring 80 and another at 5..5 scoring 60 gives
     * (80+80+60)/3 ≈ 73.3, so longer result phonemes weigh more. With no covered index the average
     * is 0.
     */
    private float averageNativeness(Phoneme forMe, List<Phoneme> interestedPhonemes) {
        int start = forMe.getStartIndex();
        int end = forMe.getEndIndex();

        float sum = 0f;
        int found = 0;
        for (int index = start; index <= end; index += 1) {
            float am = scoreAtIndex(index, interestedPhonemes);
            if (am != -1f) {
                sum += am;
                found += 1;
            }
        }
        return (found > 0 ? sum / found : 0f);
    }

    /**
     * Same character weighting as averageNativeness, applied to the user nativeness score.
     */
    private float averageUserNativeness(Phoneme forMe, List<Phoneme> interestedPhonemes) {
        int start = forMe.getStartIndex();
        int end = forMe.getEndIndex();

        float sum = 0f;
        int found = 0;
        for (int index = start; index <= end; index += 1) {
            float am = userScoreAtIndex(index, interestedPhonemes);
            if (am != -1f) {
                sum += am;
                found += 1;
            }
        }
        return (found > 0 ? sum / found : 0f);
    }

    /**
     * Returns the first covering phoneme's score, or -1 as a not-covered mark that the averaging
     * loops skip.
     */
    private float scoreAtIndex(int thisIndex, List<Phoneme> interestedPhonemes) {
        for (Phoneme interestedPhoneme : interestedPhonemes) {
            if (thisIndex >= interestedPhoneme.getStartIndex() && thisIndex <= interestedPhoneme.getEndIndex()) {
                return interestedPhoneme.getNativenessScore();
            }
        }
        return -1;
    }

    private float userScoreAtIndex(int thisIndex, List<Phoneme> interestedPhonemes) {
        for (Phoneme interestedPhoneme : interestedPhonemes) {
            if (thisIndex >= interestedPhoneme.getStartIndex() && thisIndex <= interestedPhoneme.getEndIndex()) {
                return interestedPhoneme.getNativenessScoreUser();
            }
        }
        return -1;
    }

    /**
     * Uncovered indexes count as NO_SCORE; a covering phoneme without a type yields null, which
     * none of the checks in worstPhonemeScoreType match.
     */
    private PhonemeScoreType scoreTypeAtIndex(int thisIndex, List<Phoneme> interestedPhonemes) {
        for (Phoneme interestedPhoneme : interestedPhonemes) {
            if (thisIndex >= interestedPhoneme.getStartIndex() && thisIndex <= interestedPhoneme.getEndIndex()) {
                return interestedPhoneme.getScoreType();
            }
        }
        return PhonemeScoreType.NO_SCORE;
    }

    /**
     * Collects the type at each character index of the content phoneme and reports the most severe
     * one, in the order ERROR, WARNING, NORMAL, NO_SCORE. Example: indexes typed NORMAL, WARNING,
     * NORMAL give WARNING. An empty range, or only null types, gives NO_SCORE. Only the set of
     * values matters; the keys just hold one entry per index.
     */
    @SuppressLint("UseSparseArrays")
    private String worstPhonemeScoreType(Phoneme forMe, List<Phoneme> interestedPhonemes) {
        Map<Integer, PhonemeScoreType> theseTypes = new HashMap<>();
        for (int index = forMe.getStartIndex(); index <= forMe.getEndIndex(); index += 1) {
            theseTypes.put(index, scoreTypeAtIndex(index, interestedPhonemes));
        }
        if (theseTypes.containsValue(PhonemeScoreType.ERROR)) {
            return PhonemeScoreType.ERROR.toString();
        } else if (theseTypes.containsValue(PhonemeScoreType.WARNING)) {
            return PhonemeScoreType.WARNING.toString();
        } else if (theseTypes.containsValue(PhonemeScoreType.NORMAL)) {
            return PhonemeScoreType.NORMAL.toString();
        } else {
            return PhonemeScoreType.NO_SCORE.toString();
        }
    }

    /**
     * True when some marker lies on the same word and its syllable range encloses forMe's.
     * combineStressMarkers calls it with a content marker to find the content markers that no
     * result marker covers.
     */
    private static boolean containsMarker(WordStressMarker forMe, List<WordStressMarker> interestedStressMarkers) {
        for (WordStressMarker interestedMarker : interestedStressMarkers) {
            if (forMe.getWordStartIndex() == interestedMarker.getWordStartIndex() &&
                    forMe.getWordEndIndex() == interestedMarker.getWordEndIndex() &&
                    forMe.getStartIndex() >= interestedMarker.getStartIndex() &&
                    forMe.getEndIndex() <= interestedMarker.getEndIndex()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches all four indexes exactly, which keeps combineStressMarkers from listing two markers
     * at one position; returns the list position, or -1.
     */
    private static int indexOfExactMarker(WordStressMarker marker, List<WordStressMarker> markers) {
        for (WordStressMarker target : markers) {
            if (marker.getWordStartIndex() == target.getWordStartIndex() &&
                    marker.getWordEndIndex() == target.getWordEndIndex() &&
                    marker.getStartIndex() == target.getStartIndex() &&
                    marker.getEndIndex() == target.getEndIndex()) {
                return markers.indexOf(target);
            }
        }

        return -1;
    }

    /**
     * Matches on the word range only and returns the first marker for that word, so when one word
     * holds two content markers, only the first serves as the target.
     */
    private static int findMarkerIndex(WordStressMarker marker, List<WordStressMarker> markers) {
        for (WordStressMarker target : markers) {
            if (marker.getWordStartIndex() == target.getWordStartIndex() &&
                    marker.getWordEndIndex() == target.getWordEndIndex()) {
                return markers.indexOf(target);
            }
        }

        return -1;
    }

    /**
     * Sentence stress is worth one score: the result's sentence prominence type, or INCORRECT
     * under a no-speech notice. The markers are combined even under a notice, without giving user
     * placements priority, and the full phoneme list is empty under a notice.
     */
    private ScoreType scoreStressMarkers(List<WordStressMarker> stressMarkers) {
        showErrorNotice = isNoSpeechWarning();
        resultStressMarkers = combineStressMarkers(StreamScoreType.fromScore(
                result.getStreamScoreType()), result.getWordStressMarkers(), stressMarkers, gameType, false);
        fullPhonemesWithResult = showErrorNotice ? new ArrayList<>() : copyPhonemesWithScoreTypes();

        ScoreType scoreType = showErrorNotice ? ScoreType.INCORRECT : result.getSentenceProminenceScoreType();
        totalScore = scoreType.getScore();
        return scoreType;
    }

    /**
     * Sums one decision score per displayed marker. Under a notice the content markers are used
     * directly and their decisions are cleared to null on those content objects. Otherwise a
     * marker without a decision gets NO_SCORE, and the sum adds NO_SCORE's score for it.
     */
    private ScoreType scoreWordStress(List<WordStressMarker> stressMarkers) {
        showErrorNotice = isNoSpeechWarning();
        resultStressMarkers = showErrorNotice ? stressMarkers : combineStressMarkers(StreamScoreType.fromScore(
                result.getStreamScoreType()), result.getWordStressMarkers(), stressMarkers, gameType, false);

        for (WordStressMarker marker : resultStressMarkers) {
            DecisionScoreType scoreType = marker.getDecisionScoreType();
            if (scoreType == null || showErrorNotice) {
                scoreType = DecisionScoreType.NO_SCORE;
                marker.setDecision(!showErrorNotice ? scoreType.getDecision() : null);
            }
            this.totalScore += scoreType.getScore();
        }

        // The result is set whenever this runs; a missing target stress type is reported as
        // INCORRECT.
        ScoreType targetStressScoreType = result != null ? result.getTargetStressScoreType() : null;
        return targetStressScoreType != null ? targetStressScoreType : ScoreType.INCORRECT;
    }

    /**
     * Builds the marker list to display from content markers, where stress is expected, and result
     * markers, where the user stressed. It first keeps the content markers no result marker
     * encloses, then walks the result markers in order, adding or replacing entries so each exact
     * position holds at most one marker. Some content markers passed in get their decision set to
     * NO_SCORE, so the caller's objects can change.
     */
    public static List<WordStressMarker> combineStressMarkers(StreamScoreType streamScoreType,
                                                              List<WordStressMarker> resultStressMarkers,
                                                              List<WordStressMarker> contentStressMarkers,
                                                              GameType targetExerciseType,
                                                              boolean prioritizeUserResult) {
        List<WordStressMarker> mustShowMarkers = new ArrayList<>();
        // Without result markers, the content markers are returned in a new list; a null or empty
        // content list gives an empty list.
        if (resultStressMarkers == null || resultStressMarkers.isEmpty()) {
            if (contentStressMarkers != null && !contentStressMarkers.isEmpty()) {
                mustShowMarkers.addAll(contentStressMarkers);
            }

            return mustShowMarkers;
        }

        // Content markers that no result marker encloses are kept here; the loop below may later
        // replace them by position.
        for (WordStressMarker doWeExist : contentStressMarkers) {
            if (!containsMarker(doWeExist, resultStressMarkers)) {
                mustShowMarkers.add(doWeExist);
            }
        }

        for (WordStressMarker forMe : resultStressMarkers) {
            if (forMe.getScoreType() == StressMarkerScoreType.HIGH) {
                // A HIGH result marker means the user stressed that syllable; it is judged against
                // the first content marker on the same word.
                int targetIndex = findMarkerIndex(forMe, contentStressMarkers);
                if (targetIndex != -1) {
                    WordStressMarker target = contentStressMarkers.get(targetIndex);
                    boolean validAnnotationWindow = forMe.getStartIndex() >= target.getStartIndex() &&
                            forMe.getEndIndex() <= target.getEndIndex();

                    if (validAnnotationWindow) {
                        // The decision comes from the whole stream's type, not from this marker:
                        // CORRECT unless the stream type is missing or INCORRECT. The new marker
                        // takes the content marker's positions and the user's scores and prosody.
                        DecisionScoreType decisionScoreType = streamScoreType == null ||
                                streamScoreType == StreamScoreType.INCORRECT ?
                                DecisionScoreType.INCORRECT : DecisionScoreType.CORRECT;
                        WordStressMarker decision = new WordStressMarker(null,
                                forMe.getNativenessScore(), forMe.getNativenessScoreUser(),
                                target.getWordStartIndex(), target.getWordEndIndex(),
                                target.getStartIndex(), target.getEndIndex(), decisionScoreType.getDecision(),
                                forMe.getScoreType().getScore(), forMe.getWord(), forMe.getPhone(),
                                forMe.getChars(), forMe.getProminence(), forMe.getDuration());

                        // An entry already at this exact position is replaced when it has no
                        // decision, a NO_SCORE decision or a lower decision score. Example: a
                        // content marker kept by the first pass with a null decision is replaced
                        // by this CORRECT decision.
                        int existingIndex = indexOfExactMarker(decision, mustShowMarkers);
                        if (existingIndex != -1) {
                            // Prioritize the highest score always.
                            WordStressMarker existingTarget = mustShowMarkers.get(existingIndex);
                            if (existingTarget.getDecisionScoreType() == null ||
                                    existingTarget.getDecisionScoreType() == DecisionScoreType.NO_SCORE ||
                                    decision.getDecisionScoreType().getScore() > existingTarget.getDecisionScoreType().getScore()) {
                                mustShowMarkers.set(existingIndex, decision);
                            }
                        } else {
                            mustShowMarkers.add(decision);
                        }
                    } else if (prioritizeUserResult) {
                        // Stress placed outside the expected syllable: show the user's own placement as incorrect.
                        WordStressMarker decision = new WordStressMarker(null,
                                forMe.getNativenessScore(), forMe.getNativenessScoreUser(),
                                forMe.getWordStartIndex(), forMe.getWordEndIndex(),
                                forMe.getStartIndex(), forMe.getEndIndex(), DecisionScoreType.INCORRECT.getDecision(),
                                forMe.getScoreType().getScore(), forMe.getWord(), forMe.getPhone(),
                                forMe.getChars(), forMe.getProminence(), forMe.getDuration());

                        if (indexOfExactMarker(decision, mustShowMarkers) == -1) {
                            mustShowMarkers.add(decision);
                        }
                    } else {
                        // The stress is outside the expected syllable and the user's result has no
                        // priority, so the content marker itself is marked NO_SCORE, which changes
                        // the caller's object, and is listed once. Example: a content marker at
                        // 2..3 and a user stress at 0..1 in the same word. The first pass already
                        // listed the content marker, because 0..1 does not enclose it, so here it
                        // only gets the NO_SCORE decision.
                        target.setDecision(DecisionScoreType.NO_SCORE.getDecision());
                        if (indexOfExactMarker(target, mustShowMarkers) == -1) {
                            mustShowMarkers.add(target);
                        }
                    }
                } else if (targetExerciseType == GameType.SENTENCE_STRESS && prioritizeUserResult) {
                    // A stressed word with no content marker only appears for sentence stress with
                    // user priority, marked INCORRECT across the whole word; otherwise it is
                    // dropped.
                    WordStressMarker decision = new WordStressMarker(null,
                            forMe.getNativenessScore(), forMe.getNativenessScoreUser(),
                            forMe.getWordStartIndex(), forMe.getWordEndIndex(),
                            forMe.getWordStartIndex(), forMe.getWordEndIndex(), DecisionScoreType.INCORRECT.getDecision(),
                            forMe.getScoreType().getScore(), forMe.getWord(), forMe.getPhone(),
                            forMe.getChars(), forMe.getProminence(), forMe.getDuration());

                    if (indexOfExactMarker(decision, mustShowMarkers) == -1) {
                        mustShowMarkers.add(decision);
                    }
                }
            } else {
                // A result marker that is not HIGH only brings in its word's content marker,
                // unchanged. This happens when the result marker lies inside that marker's
                // syllable range and the position is not yet listed.
                int targetIndex = findMarkerIndex(forMe, contentStressMarkers);
                if (targetIndex != -1) {
                    WordStressMarker target = contentStressMarkers.get(targetIndex);
                    boolean withinAnnotationWindow = forMe.getStartIndex() >= target.getStartIndex() &&
                            forMe.getEndIndex() <= target.getEndIndex();

                    if (indexOfExactMarker(target, mustShowMarkers) == -1 && withinAnnotationWindow) {
                        mustShowMarkers.add(target);
                    }
                }
            }
        }

        return mustShowMarkers;
    }

    /**
     * Decides whether the result counts as no usable speech. The check is on when remote config is
     * unavailable and can be turned off by flag_warn_no_speech. Word stress also treats an attempt
     * type of UNRELATED as declined. Needs a non-null result.
     */
    private boolean isNoSpeechWarning() {
        boolean checkForNoSpeech = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG) != null ?
                GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG).getBoolean("flag_warn_no_speech") : true;
        boolean isSpeechDeclined = gameType != null && gameType == GameType.WORD_STRESS &&
                StringUtils.equals(result.getAttemptType(), "UNRELATED");
        // Example: with the check on, a result that was decoded and has speech but is an UNRELATED
        // word stress attempt still returns true.
        return checkForNoSpeech && (!result.isSentenceDecoded() || !result.isHasSpeech() || isSpeechDeclined);
    }

    /**
     * Counts content items for the listed types and one for sentence stress. Other types, IELTS
     * and the linkage types among them, count the displayed phonemes, or the stress markers when
     * there are no phonemes.
     */
    public int getChallengeCount() {
        switch (gameType) {
            case PRONUNCIATION:
            case ASSESSMENT:
            case CONVERSATION:
            case VIDEO_CONVERSATION:
                return content.getPhonemes().size();
            case WORD_STRESS:
                return content.getStressMarkers().size();
            case SENTENCE_STRESS:
                return 1;
            default:
                return !resultPhonemes.isEmpty() ? resultPhonemes.size() : resultStressMarkers.size();
        }
    }

    public int getMaxScore() {
        return maxScore;
    }

    public int getTotalScore() {
        return totalScore;
    }

    public float getTotalNativeScore() {
        return totalNativeScore;
    }

    public float getTotalNativeScoreUser() {
        return totalNativeScoreUser;
    }

    public float getOverallScorePercentage() {
        return overallScorePercentage;
    }

    public float getOverallScorePercentageUser() {
        return overallScorePercentageUser;
    }

    //Only things that we are going to display should come from here. This may contain additional
    //user errors to display or might be missing some anchor annotations which are being de-prioritized.
    public List<WordStressMarker> getResultStressMarkers() {
        return resultStressMarkers;
    }

    public List<Phoneme> getResultPhonemes() {
        return resultPhonemes;
    }

    public ScoreType getScoreType() {
        return scoreType;
    }

    public List<Phoneme> getFullPhonemesWithResult() {
        return fullPhonemesWithResult;
    }

    public boolean isShowErrorNotice() {
        return showErrorNotice;
    }

    public List<WordFeedbackResult> getWordFeedbackResults() {
        return result != null ? result.getWordFeedbackResults() : null;
    }

    public float getSentenceProminenceScorePercentage() {
        return sentenceProminenceScorePercentage;
    }

    public Integer getNsCount() {
        return nsCount;
    }

    public Float getNsPercentage() {
        return nsPercentage;
    }

    public Float getNsPercentageUser() {
        return nsPercentageUser;
    }

    public Integer getSisCount() {
        return sisCount;
    }

    public Float getSisPercentage() {
        // Assessment reports the intonation percentage here; other types report the sentence
        // prominence percentage.
        return gameType != null && gameType == GameType.ASSESSMENT ?
                intonationPercentage : sentenceProminenceScorePercentage;
    }

    public ScoreType getStreamScoreTypeUser() {
        // Without a result the user stream type defaults to ALMOST_CORRECT, matching the
        // placeholder scoring.
        return result == null ? ScoreType.ALMOST_CORRECT : result.getScoreTypeUser();
    }

    public Float getWssPercentage() {
        return wssPercentage;
    }

    public Integer getWssTargetCount() {
        return wssTargetCount;
    }

    public Float getWssTargetPercentage() {
        return wssTargetPercentage;
    }

    public Integer getWssCount() {
        return wssCount;
    }

    public Float getFlsPercentage() {
        return flsPercentage;
    }

    public Float getEpsScorePercentage() {
        return epsScorePercentage;
    }

    public float getWordStressScorePercentage() {
        return wssPercentage != null ? wssPercentage : 0;
    }

    public ScoreType getEpsScoreType() {
        // Without a result this is ALMOST_CORRECT; an EPS type the mapping does not recognize
        // gives INCORRECT.
        if (result == null) {
            return ScoreType.ALMOST_CORRECT;
        }

        ScoreType eps = ScoreType.fromScoreType(result.getEpsScoreType());
        return eps != null ? eps : ScoreType.INCORRECT;
    }

    public float getAdvancedScorePercentage() {
        // Linkage pronunciation shows EPS, or 0 when it is absent; every other type shows the user
        // overall percentage. getAdvancedScoreType pairs up with this in the same way.
        return gameType == GameType.PRONUNCIATION_LINKAGE ? (epsScorePercentage != null ?
                epsScorePercentage : 0) : overallScorePercentageUser;
    }

    public ScoreType getAdvancedScoreType() {
        return gameType == GameType.PRONUNCIATION_LINKAGE ? getEpsScoreType() : getStreamScoreTypeUser();
    }

    public List<Linkage> getRegularLinkages() {
        return regularLinkages;
    }

    public List<Linkage> getAdvancedLinkages() {
        return advancedLinkages;
    }

    public List<Feedback> getFeedbacks() {
        return result != null && !ListUtils.isNullOrEmpty(result.getConversationFeedbackResult()) ?
                result.getConversationFeedbackResult() : new ArrayList<>();
    }

    public Float getFluencyScoreConfidence() {
        return fluencyScoreConfidence;
    }

    /**
     * Returns the result phonemes whose range exactly equals some content phoneme's, in result
     * order; a result phoneme matching two content phonemes appears twice. Without result phonemes
     * the content list itself is returned.
     */
    public List<Phoneme> getDefaultPhonemesWithSpeechResults() {
        List<Phoneme> listPhonemes = new ArrayList<>();

        if (result != null && !result.getPhonemes().isEmpty()) {
            for (Phoneme phonemeFromResults : result.getPhonemes()) {
                for (Phoneme phonemeFromGameContent : content.getPhonemes()) {
                    if (phonemeFromResults.getStartIndex() == phonemeFromGameContent.getStartIndex()
                            && phonemeFromResults.getEndIndex() == phonemeFromGameContent.getEndIndex()) {
                        listPhonemes.add(phonemeFromResults);
                    }
                }
            }
        } else {
            listPhonemes = content.getPhonemes();
        }

        return listPhonemes;
    }

    public Float getTargetLinkageScorePercentageUser() {
        return targetLinkageScorePercentageUser;
    }

    /**
     * Three states: true without a result, the softening flag when a summary tracker was given,
     * and null when there is a result but no tracker.
     */
    public Boolean isFakeYellowShown() {
        if (result == null) {
            return true;
        } else if (summaryTracker != null) {
            return fakeYellowShown;
        }

        return null;
    }

    /**
     * Considers the candidates lying inside cloneMe's character range. The first becomes the
     * match; a later one replaces it only if it has feedback and the current match has none or a
     * higher user nativeness, so the worst-scored phoneme with feedback wins. Example: A (no
     * feedback, 90), B (feedback, 70), C (feedback, 50) ends at C. Returns null when no candidate
     * fits.
     */
    private Phoneme bestMatchingPhoneme(Phoneme cloneMe, List<Phoneme> useMe) {
        Phoneme bestMatching = null;
        boolean combineMultiIpa = false;
        int start = -1;
        int end = -1;

        for (Phoneme tryMe : useMe) {
            if (tryMe != null && tryMe.getStartIndex() >= cloneMe.getStartIndex() &&
                    tryMe.getEndIndex() <= cloneMe.getEndIndex()) {

                if (bestMatching != null) {
                    boolean match = !ListUtils.isNullOrEmpty(tryMe.getFeedbackList()) &&
                            (ListUtils.isNullOrEmpty(bestMatching.getFeedbackList()) ||
                                    bestMatching.getNativenessScoreUser() > tryMe.getNativenessScoreUser());
                    if (match) {
                        bestMatching = tryMe;
                    }
                } else {
                    bestMatching = tryMe;
                }

                // The IPA span runs from the first candidate's start to the last candidate's end.
                // It is marked for combining once a later candidate appears while the previous end
                // differs from cloneMe's IPA end.
                start = start != -1 ? start : tryMe.getStartIndexIPA();
                combineMultiIpa = end != -1 && end != cloneMe.getEndIndexIPA() ? true : combineMultiIpa;
                end = tryMe.getEndIndexIPA();
            }
        }

        // Example: cloneMe at 0..3 with IPA end 5, and candidates at 0..1 (IPA 0..2) and 2..3 (IPA
        // 3..5). After the first, the span is 0..2. The second sees end 2 differ from 5, so the
        // match comes back as a Gson clone with span 0..5, leaving the shared candidate unchanged.
        if (bestMatching != null && combineMultiIpa) {
            Phoneme clone = (Phoneme) GsonFactory.clone(bestMatching, Phoneme.class);

            if (clone != null) {
                clone.setStartIndexIPA(start);
                clone.setEndIndexIPA(end);
                return clone;
            }

            // Cloning failed: fall back to updating the matched phoneme itself.
            bestMatching.setStartIndexIPA(start);
            bestMatching.setEndIndexIPA(end);
        }

        return bestMatching;
    }
}
