/*
 * Keeps an in-memory copy of the learned exercises stored in LearningDB, splits it into mastered
 * and needs-work lists, and mirrors changes to the user server's word bank. A scored attempt goes
 * through onStreamFinish, which inserts or updates the local record, sends the result to a server
 * bucket, reloads, and trims the store to 500 records; the trimmed records are then deleted on the
 * server one request at a time. Buckets fetched from the server go the other way through
 * onBucketFetched, which converts their entries and bulk-inserts or bulk-updates the database.
 * onStreamFinish, the bucket save and clearLearnedWords each call loadExercises after writing,
 * because findExerciseIndex and the getters read only the list and map that loadExercises
 * rebuilds.
 */
package us.brinonex.elsa.learning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.api.speech.server.model.receiver.DecisionScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.PhonemeScoreType;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.post.WordBankEntry;
import us.brinonex.elsa.api.user.server.model.post.WordBankEntryTarget;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketData;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketExercise;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketScore;
import us.brinonex.elsa.api.user.server.model.receive.bucket.BucketScores;
import us.brinonex.elsa.config.AppDirectoryPath;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.learning.model.BulkExistingEntryHolder;
import us.brinonex.elsa.learning.model.BulkNewEntryHolder;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.learning.model.LearnedLesson;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.score.ScoreFormatter;
import us.brinonex.elsa.score.ScoreType;
import us.brinonex.elsa.screens.helper.SuccessFailureCallback;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.FileUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.NetworkUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Keeps the learned exercises in the local db and syncs them with the
 * word bank on the user server.
 */
public class LearningEngine {
    /**
     * Pairs a bucket name with an exercise id, both as strings. trimExercises records one before
     * deleting a record locally, so the matching server deletion can still be sent after the local
     * record is gone.
     */
    private static final class BucketEntry {
        private final String bucket;
        private final String exerciseId;

        private BucketEntry(String bucket, String exerciseId) {
            this.bucket = bucket;
            this.exerciseId = exerciseId;
        }
    }

    /**
     * Filters game types in both directions: it limits what loadExercises reads from the database,
     * and isSupportedGameType uses it to drop unsupported stream results and bucket entries.
     */
    private List<String> supportedGameTypes = GameType.getDBSupportedExerciseGameTypes();

    public enum LearnedCategory {
        MASTERED, NEEDED_WORK
    }

    /**
     * Holds both category lists, rebuilt by loadExercises. Exercises whose lesson is not found in
     * the content holder appear in neither list.
     */
    private Map<LearnedCategory, List<LearnedExercise>> exercisesByCategory;
    /**
     * Kept in the order LearningDB.loadExercises returns. trimExercises removes records from the
     * end of this order, and findExerciseIndex returns positions in it.
     */
    private List<LearnedExercise> exercises;
    private final LLDBHelper llDbHelper;
    private final LearningDB db;

    /**
     * Calls loadExercises immediately so the getters and findExerciseIndex have data from the
     * start. Categorizing at that point needs the content holder to be registered in
     * GlobalContext; without it, both category lists start empty.
     */
    public LearningEngine(LearningDB db) {
        exercisesByCategory = new HashMap<>();
        this.db = db;
        this.llDbHelper = new LLDBHelper(db);
        loadExercises();
    }

    /**
     * Returns the index of the stored exercise with the given text, module and lesson whose
     * curriculum id matches either of the given ids, or -1.
     */
    private int findExerciseIndex(String exerciseText, String moduleID, String lessonID, int exerciseId, int exerciseIdWithIndex) {
        // Matches on exact text, module id and lesson id, with stored nulls treated as "". For the
        // id, either argument may match. For example, with ids 12 and 1203, a stored record with
        // curriculum id 1203 matches.
        for (LearnedExercise exercise : exercises) {
            if (exercise == null) {
                continue;
            }

            String storedExercise = exercise.getExercise() != null ? exercise.getExercise() : "";
            String storedModuleId = exercise.getModuleId() != null ? exercise.getModuleId() : "";
            String storedLessonId = exercise.getLessonId() != null ? exercise.getLessonId() : "";

            boolean isSameExercise = storedExercise.equals(exerciseText) && storedModuleId.equals(moduleID) && storedLessonId.equals(lessonID) &&
                    (exercise.getCurriculumExerciseId() == exerciseId || exercise.getCurriculumExerciseId() == exerciseIdWithIndex);

            if (isSameExercise) {
                return exercises.indexOf(exercise);
            }
        }
        return -1;
    }

    /**
     * Reloading right after db.clearAll makes the in-memory list and both categories empty, so
     * later lookups cannot find deleted records. Lesson progress is cleared last, through the
     * lesson helper.
     */
    public void clearLearnedWords() {
        FileUtils.clearDirectory(AppDirectoryPath.USER_SUMMARY_DIRECTORY);
        FileUtils.clearDirectory(AppDirectoryPath.USER_FAVORITES_DIRECTORY);
        db.clearAll();
        loadExercises();
        llDbHelper.clearLL();
    }

    /**
     * Given the category, it gives a list of the sorted exercises.
     */
    public List<LearnedExercise> getExercises(LearnedCategory category) {
        // Returns the list held in the map itself, not a copy. Callers keep that same object until
        // the next loadExercises puts new lists in the map.
        return (this.exercisesByCategory.containsKey(category)) ?
                this.exercisesByCategory.get(category) : new ArrayList<>();
    }

    public LearnedExercise getLearnedExercise(final String moduleID, final String lessonID,
                                              final int exerciseId) {
        // Unlike findExerciseIndex, this ignores the exercise text and accepts only the curriculum
        // id. If several records share module, lesson and id, the first one in load order is
        // returned.
        for (LearnedExercise exercise : this.exercises) {
            if (StringUtils.equals(exercise.getModuleId(), moduleID) &&
                    StringUtils.equals(exercise.getLessonId(), lessonID) &&
                    exercise.getCurriculumExerciseId() == exerciseId) {
                return exercise;
            }
        }

        return null;
    }

    public List<LearnedLesson> getLearnedLessons(GameType game) {
        return llDbHelper.getLearnedLessons(game);
    }

    public List<LearnedExercise> getSummaryExercises() {
        // Returns the field directly. loadExercises reassigns the field, so a reference kept
        // across a reload still points to the older list.
        return exercises;
    }

    /**
     * Return the list of exercises practiced today that belong to the given lessons
     * (or to any lesson when the list is empty).
     */
    public List<LearnedExercise> getTodaysPracticedWords(List<LocalLesson> thisWeekLessons) {
        // Matching works by substring: a record counts as practiced today when its timestamp
        // string contains today's year-month-day string. Records with a null or empty timestamp
        // are skipped.
        String todayDateYMD = DateUtils.getYMD(System.currentTimeMillis());
        List<LearnedExercise> practicedToday = new ArrayList<>();
        for (LearnedExercise exercise : exercises) {
            if (!StringUtils.isNullOrEmpty(exercise.getTimeStamp()) &&
                    exercise.getTimeStamp().contains(todayDateYMD) &&
                    isLessonIncluded(exercise.getModuleId(), exercise.getLessonId(), thisWeekLessons)) {
                practicedToday.add(exercise);
            }
        }

        return practicedToday;
    }

    /**
     * Loads the exercises from db and creates couple of utility structures too
     */
    public void loadExercises() {
        // Clears and refills the map on every call. Both keys are always put back, even when the
        // content holder is missing and both lists stay empty.
        this.exercises = db.loadExercises(supportedGameTypes);
        this.exercisesByCategory.clear();
        List<LearnedExercise> masteredExercises = new ArrayList<>();
        List<LearnedExercise> needWroks = new ArrayList<>();
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if(contentHolder != null) {
            for (LearnedExercise exercise : exercises) {
                LocalLesson lesson = contentHolder.getLessonFromId(exercise.getModuleId(), exercise.getLessonId());
                // Exercises whose lesson cannot be resolved stay in the exercises list but are
                // left out of both categories. For the others, the lesson's unlocked flag is
                // copied onto the exercise.
                if (lesson != null){
                    exercise.setUnlocked(lesson.isUnlocked());
                    // Mastered requires a CORRECT score type and a non-weak record. A CORRECT
                    // record with no native sound path and a latest score of 79 therefore lands in
                    // needs-work.
                    if (ScoreType.fromScoreType(exercise.getScoreType()) == ScoreType.CORRECT && !isWeakExercise(exercise)) {
                        masteredExercises.add(exercise);
                    } else {
                        needWroks.add(exercise);
                    }
                }
            }
        }

        this.exercisesByCategory.put(LearnedCategory.MASTERED, masteredExercises);
        this.exercisesByCategory.put(LearnedCategory.NEEDED_WORK, needWroks);
    }

    public void onBucketFetched(BucketData bucket, SuccessFailureCallback callback) {
        // A null bucket or an unrecognized bucket id returns without calling the callback, so
        // callers waiting on onSuccess get no signal in those cases.
        if (bucket == null) { return; }
        BucketID bucketID = BucketID.fromName(bucket.getBucketId());
        if (bucketID == null) { return;}
        switch (bucketID) {
            case MASTERED:
            case NEEDWORK: {
                // The bucket fixes the score type stored for every entry in it: MASTERED entries
                // are saved as CORRECT and NEEDWORK entries as INCORRECT. Any other bucket id
                // reaches the default branch and is ignored.
                ScoreType scoreType = bucketID == BucketID.MASTERED ? ScoreType.CORRECT : ScoreType.INCORRECT;
                saveBucketExercises(scoreType.toString(), bucket.getExercises(), callback);
                break;
            }
            default: break;
        }
    }

    public void onLessonFinished(String module, String lesson, Integer numOfRep, GameType gameType,
                                 Integer moduleIndex, Float overallScore,
                                 Float accuracyScore, Float completenessScore, Float fluencyScore,
                                 Float emphasisScore, Float speedScore, Float intonationScore,
                                 Float volumeScore, Float consonantScore, Float vowelScore) {
        // Lesson-level results go only to the lesson helper; this method changes neither the
        // exercise list nor the server word bank.
        llDbHelper.onLessonFinished(module, lesson, numOfRep, gameType, moduleIndex, overallScore,
                accuracyScore, completenessScore, fluencyScore, emphasisScore, speedScore, intonationScore,
                volumeScore, consonantScore, vowelScore);
    }

    public void onStreamFinish(String word, String moduleName, String lessonName, int exerciseId, int curriculumExerciseId, String gameType,
                               String sentence, String scoreType,
                               List<WordStressMarker> wordStressMarkers, List<Phoneme> phonemes, float placementScore,
                               String soundPathNative, String translation) {

        // Unsupported game types are dropped before any local or server write happens.
        if (!isSupportedGameType(gameType)) {
            return;
        }

        LearnedExercise learnedExercise;
        // Here the module and lesson names serve as the ids compared by findExerciseIndex. Either
        // the stream's exerciseId or its curriculumExerciseId can identify an existing record.
        int index = findExerciseIndex(sentence, moduleName, lessonName, exerciseId, curriculumExerciseId);
        int numberOfTries = 1;
        int roundedPlacementScore = ScoreFormatter.getRoundedPercentage(placementScore);
        if (index != -1) {
            learnedExercise = exercises.get(index);

            int initScore = 0;
            // The first nonzero score becomes the initial score and is kept from then on. For
            // example, with a stored initial score of 0 and a new rounded score of 65, 65 is
            // stored; with a stored initial score of 40, 40 stays.
            if (learnedExercise.getInitialScore() == 0 && roundedPlacementScore != 0) {
                initScore = roundedPlacementScore;
            } else {
                initScore = learnedExercise.getInitialScore();
            }
            numberOfTries = learnedExercise.getNumberOfTry() + 1;
            // The replacement record takes its try count from the stored record plus one, its
            // latest score from this attempt, and its curriculum id from the stream's
            // curriculumExerciseId.
            learnedExercise = new LearnedExercise(moduleName, lessonName, curriculumExerciseId, gameType, sentence, soundPathNative, scoreType,
                    wordStressMarkers, phonemes,
                    initScore, "", roundedPlacementScore, "", numberOfTries, translation);
            // The replacement record is written under the curriculum id of the stored record.
            db.updateExercise(learnedExercise, exercises.get(index).getCurriculumExerciseId());
        } else {
            // A new record starts with one try, and the same rounded score is stored as both its
            // initial and latest score.
            db.insertExercise(new LearnedExercise(moduleName, lessonName, curriculumExerciseId, gameType, sentence, soundPathNative, scoreType,
                    wordStressMarkers, phonemes,
                    roundedPlacementScore, "", roundedPlacementScore, "", numberOfTries, translation));
        }

        ScoreType resultType = ScoreType.fromScoreType(scoreType);
        // Any score type other than CORRECT, including one that fromScoreType does not recognize,
        // is sent to the NEEDWORK bucket.
        BucketID bucket = (resultType != null && resultType == ScoreType.CORRECT) ? BucketID.MASTERED : BucketID.NEEDWORK;
        // The server receives the unrounded placement score and the stream's curriculum id as the
        // exercise id. The local record, by contrast, stores the rounded score.
        updateEntryOnServer(bucket,
                word, GameType.from(gameType), sentence, String.valueOf(curriculumExerciseId), lessonName, moduleName,
                phonemes, wordStressMarkers,
                placementScore, soundPathNative, translation, numberOfTries);

        // Reloading must come before trimming, so that a newly inserted record is counted against
        // the bound and the size and tail positions match the database.
        this.loadExercises();
        this.trimExercises();
    }

    private void trimExercises() {
        // Caps the store at 500 records. With 503 loaded, the loop deletes the records at
        // positions 502, 501 and 500 and then stops with 500 left.
        final int BOUND = 500;
        int numExercises = exercises.size();
        boolean removedAny = false;

        List<BucketEntry> deleteLog = new ArrayList<>();//resource holder for delete records on server

        while (numExercises > BOUND) {
            // The in-memory list is not changed inside the loop; the shrinking counter walks back
            // from the tail instead.
            LearnedExercise exercise = exercises.get(numExercises - 1);
            ScoreType scoreType = ScoreType.fromScoreType(exercise.getScoreType());
            // The bucket is recomputed from the stored score type with the same rule as
            // onStreamFinish, so the delete goes to the bucket the entry was sent to.
            BucketID bucket = (scoreType != null && scoreType == ScoreType.CORRECT) ? BucketID.MASTERED : BucketID.NEEDWORK;

            deleteLog.add(new BucketEntry(bucket.toString(), String.valueOf(exercise.getCurriculumExerciseId())));

            // Each removed record also loses its best, initial and native sound files at their
            // paths in the summary directory.
            FileUtils.deleteFile(FileUtils.getModifiedPathToSummary(exercise.getBestSoundPath()));
            FileUtils.deleteFile(FileUtils.getModifiedPathToSummary(exercise.getInitialSoundPath()));
            FileUtils.deleteFile(FileUtils.getModifiedPathToSummary(exercise.getElsaSoundPath()));
            db.deleteExercise(exercise);
            --numExercises;
            removedAny = true;
        }

        // Reloading once after the loop rebuilds the list and categories. Only after that are the
        // server deletions started, and they run in the background.
        if (removedAny) {
            this.loadExercises();
            this.deleteEntries(deleteLog);
        }
    }

    private void deleteEntries(List<BucketEntry> deleteLog) {
        if (ListUtils.isNullOrEmpty(deleteLog)) { return; }
        // Starts the sequential chain at the first entry; an empty or null log sends nothing.
        deleteEntriesFrom(0, deleteLog);
    }

    /**
     * Sends one delete per call and starts the next only from the callback of the previous one, so
     * requests never overlap. The chain ends after the last index.
     */
    private void deleteEntriesFrom(final int index, final List<BucketEntry> deleteLog) {
        if (index >= deleteLog.size()) { return; }
        final String exerciseId = deleteLog.get(index).exerciseId;
        final String bucket = deleteLog.get(index).bucket;
        Call<Void> call = UserServerClientConfig.getUserServerInterface().deleteEntry(bucket, exerciseId);
        call.enqueue(new CustomCallback<Void>() {
            @Override
            public void failure(Call<Void> call, Throwable error) {
                // Without a network, a failed request ends the chain, and the remaining entries
                // stay on the server. With a network, the failed entry is skipped and the chain
                // moves on.
                if (NetworkUtils.isNetworkAvailable()) {
                    deleteEntriesFrom(index + 1, deleteLog);
                }
            }

            @Override
            public void response(Call<Void> call, Response<Void> response) {
                // Any HTTP response, error statuses included, advances to the next entry.
                deleteEntriesFrom(index + 1, deleteLog);
            }
        });
    }

    private void updateEntryOnServer(BucketID bucket, String word, GameType gameType, String sentence, String exerciseId,
                                     String lessonId, String moduleId,
                                     List<Phoneme> phonemes, List<WordStressMarker> stresses, Float score, String audio, String translation,
                                     int numberOfTries) {
        // A game type that GameType.from cannot resolve skips the server update; the local record
        // has already been written.
        if (gameType == null) {
            return;
        }

        // Stress games send word-stress markers and every other game type sends phonemes. The
        // chosen list is iterated directly, so it must not be null.
        List<WordBankEntryTarget> targets = gameType.isStressGame() ? toStressTargets(stresses) : toPhonemeTargets(phonemes) ;

        WordBankEntry entry = new WordBankEntry(bucket.toString(), word, sentence, gameType.getGameType(),
                exerciseId, lessonId, moduleId, targets, score, audio, translation, numberOfTries);

        Call<Void> call = UserServerClientConfig.getUserServerInterface().updateEntry(entry);
        // The call runs without waiting for its result: both callbacks are empty, so neither
        // failures nor responses change local state.
        call.enqueue(new CustomCallback<Void>() {
            @Override
            public void failure(Call<Void> call, Throwable error) {
            }

            @Override
            public void response(Call<Void> call, Response<Void> response) {
            }
        });
    }

    private boolean isSupportedGameType(String gameType) {
        return ListUtils.contains(gameType, supportedGameTypes);
    }

    private boolean isLessonIncluded(String moduleId, String lessonId, List<LocalLesson> lessons) {
        // A null or empty lesson list means no filter, so every lesson counts as included.
        if (ListUtils.isNullOrEmpty(lessons)) {
            return true;
        }

        for (LocalLesson lesson : lessons) {
            if (lesson == null) {
                continue;
            }
            if (StringUtils.equals(moduleId, lesson.getModuleId())
                    && StringUtils.equals(lessonId, lesson.getLessonId())) {
                return true;
            }
        }
        return false;
    }

    private boolean isWeakExercise(LearnedExercise learnedExercise) {
        // A record is weak only when it has no native sound path and its latest score is below 80.
        // A record with a sound path is never weak, whatever its score.
        if (StringUtils.isNullOrEmpty(learnedExercise.getElsaSoundPath())
                && learnedExercise.getLatestScore() < 80) {
            return true;
        }
        return false;
    }

    private String formatLastScoreTime(BucketScores scores) {
        // Uses the creation time of the last score. With no last score, an empty string is passed
        // to the converter.
        String timeStamp = (scores != null && scores.getLast() != null) ? scores.getLast().getCreatedAt() : "";
        return DateUtils.convertToLocalTimeZone(timeStamp);
    }

    private List<WordBankEntryTarget> toPhonemeTargets(List<Phoneme> phonemes) {
        List<WordBankEntryTarget> targets = new ArrayList<>();
        for (Phoneme phoneme: phonemes) {
            // A phoneme without a score type is sent as ERROR.
            String decisionScore = (phoneme.getScoreType() != null ?
                    phoneme.getScoreType() : PhonemeScoreType.ERROR).toString();
            targets.add(new WordBankEntryTarget(decisionScore, phoneme.getStartIndex(), phoneme.getEndIndex()));
        }
        return targets;
    }

    private List<WordBankEntryTarget> toStressTargets(List<WordStressMarker> stresses) {
        List<WordBankEntryTarget> targets = new ArrayList<>();
        for (WordStressMarker stress: stresses) {
            // A stress marker without a decision is sent as INCORRECT.
            String decisionScore = (stress.getDecisionScoreType() != null ?
                    stress.getDecisionScoreType() : DecisionScoreType.INCORRECT).getDecision();
            targets.add(new WordBankEntryTarget(decisionScore, stress.getStartIndex(), stress.getEndIndex()));
        }
        return targets;
    }

    /**
     * The parameter hides the exercises field of the same name; the stored records are reached
     * here only through findExerciseIndex and loadExercises. An empty or null list reports success
     * at once without reloading.
     */
    private void saveBucketExercises(String scoreType, List<BucketExercise> exercises, SuccessFailureCallback callback) {
        if (ListUtils.isNullOrEmpty(exercises)) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        List<BulkExistingEntryHolder> bulkUpdateBatch = new ArrayList<>();
        List<BulkNewEntryHolder> bulkInsertBatch = new ArrayList<>();

        for (BucketExercise exercise : exercises) {
            if (exercise == null) { continue; }

            if (!isSupportedGameType(exercise.getGameType())) { continue; }
            GameType gameType = GameType.from(exercise.getGameType());

            String rawText = exercise.getSentence();
            if (StringUtils.isNullOrEmpty(rawText)) { continue; }

            String lessonId = exercise.getLessonId() != null ? exercise.getLessonId() : "";
            String moduleId = exercise.getModuleId() != null ? exercise.getModuleId() : "";
            String elsaSound = StringUtils.isNullOrEmpty(exercise.getElsaSound()) ?
                    "" : exercise.getElsaSound();
            int numberOfTries = exercise.getNumberOfTries();
            String translation = StringUtils.isNullOrEmpty(exercise.getTranslation()) ?
                    "" : exercise.getTranslation();
            int exerciseId = 0;
            // A missing or non-numeric id makes Integer.valueOf throw NumberFormatException, so
            // the entry keeps id 0.
            try { exerciseId = Integer.valueOf(exercise.getExerciseId());} catch(NumberFormatException e) {}

            if (gameType == null) {
                continue;
            }

            List<Phoneme> phonemes = new ArrayList<>();
            List<WordStressMarker> stresses = new ArrayList<>();

            // A first or last score counts only if its value is non-null. The latest score is
            // stored as the current score and the first as the placement score, each falling back
            // to 0.
            BucketScore firstScore = getFirstScore(exercise.getScores());
            BucketScore latestScore = getLastScore(exercise.getScores());
            float overallScore = (latestScore != null ? latestScore.getScore() : 0.0f);
            float placementScore = (firstScore != null ? firstScore.getScore() : 0.0f);

            // Targets come from the latest score when it exists, otherwise from the first score,
            // otherwise from an empty list.
            List<WordBankEntryTarget> targets = pickTargets(latestScore, firstScore);
            if (!ListUtils.isNullOrEmpty(targets)) {
                for (WordBankEntryTarget target: targets) {
                    if (target == null) { continue; }
                    // Pronunciation exercises rebuild phonemes, with unknown score names becoming
                    // ERROR. Word and sentence stress rebuild stress markers, with unknown
                    // decisions becoming INCORRECT. Any other game type keeps both lists empty.
                    if (gameType.isPronunciationExercise()) {
                        PhonemeScoreType phonemeScoreType = PhonemeScoreType.fromName(target.getScoreType());
                        phonemes.add(new Phoneme(phonemeScoreType == null ? PhonemeScoreType.ERROR.name()
                                : phonemeScoreType.getName(), target.getStart(), target.getEnd()));
                    } else if (gameType == GameType.WORD_STRESS || gameType == GameType.SENTENCE_STRESS) {
                        DecisionScoreType scoreTypeStress = DecisionScoreType.Companion.fromDecision(target.getScoreType());
                        scoreTypeStress = scoreTypeStress != null ? scoreTypeStress : DecisionScoreType.INCORRECT;
                        stresses.add(new WordStressMarker(scoreTypeStress.getDecision(), target.getStart(), target.getEnd()));
                    }
                }
            }

            String formatterTimeStamp = formatLastScoreTime(exercise.getScores());
            queueBulkEntry(bulkUpdateBatch, bulkInsertBatch, formatterTimeStamp, rawText, gameType.toString(), lessonId,
                    moduleId, exerciseId, phonemes, stresses,
                    ScoreFormatter.getRoundedPercentage(overallScore), ScoreFormatter.getRoundedPercentage(placementScore),
                    scoreType, elsaSound, numberOfTries, translation);
        }

        // Inserts run before updates. All writes happen only after every entry has been sorted, so
        // one database call is made per batch.
        if (!ListUtils.isNullOrEmpty(bulkInsertBatch)) {
            db.insertExercises(bulkInsertBatch);
        }

        if (!ListUtils.isNullOrEmpty(bulkUpdateBatch)) {
            db.updateExercises(bulkUpdateBatch);
        }

        // Reloading before the callback means the caller sees the saved entries as soon as
        // onSuccess fires.
        this.loadExercises();

        if (callback != null) {
            callback.onSuccess();
        }
    }

    private BucketScore getFirstScore(BucketScores scoreWrapper) {
        return (scoreWrapper != null &&
                scoreWrapper.getFirst() != null &&
                scoreWrapper.getFirst().getScore() != null)
                ? scoreWrapper.getFirst() : null;
    }

    private BucketScore getLastScore(BucketScores scoreWrapper) {
        return (scoreWrapper != null &&
                scoreWrapper.getLast() != null &&
                scoreWrapper.getLast().getScore() != null)
                ? scoreWrapper.getLast() : null;
    }

    private List<WordBankEntryTarget> pickTargets(BucketScore latest, BucketScore first) {
        // A non-null score marks the source whose targets are used, even if those targets are null
        // or empty.
        if (latest != null && latest.getScore() != null) {
            return latest.getTargets();
        }

        if (first != null && first.getScore() != null) {
            return first.getTargets();
        }

        return new ArrayList<>();
    }

    private void queueBulkEntry(List<BulkExistingEntryHolder> bulkUpdateBatch,
                                List<BulkNewEntryHolder> bulkInsertBatch,
                                String timeStamp, String text, String gameType, String lessonId, String moduleId, int exerciseId,
                                List<Phoneme> phonemes, List<WordStressMarker> stresses,
                                int latestScore, int placementScore,
                                String scoreType, String elsaSound, int numberOfTry, String translation) {
        // The same parsed id is passed for both id arguments, so only one curriculum id can match.
        // The stored list is not reloaded while a batch is built, so two matching server entries
        // in one fetch are both queued for insert.
        int index = findExerciseIndex(text, moduleId, lessonId, exerciseId, exerciseId);

        // The placement score is stored as the initial score and the latest score as the current
        // score. The bucket's score type replaces the stored one.
        LearnedExercise learnedExercise = new LearnedExercise(moduleId, lessonId, exerciseId, gameType, text, elsaSound, scoreType,
                stresses, phonemes,
                placementScore, "", latestScore, "", numberOfTry, translation);

        boolean existentRecord = index != -1;
        if (existentRecord) {
            LearnedExercise existentExercise = exercises.get(index);
            // only newer server data replaces the stored record
            if (DateUtils.isLatestNew(existentExercise.getTimeStamp(), timeStamp)) {
                // The update is keyed by the stored record's curriculum id and carries the server
                // timestamp.
                bulkUpdateBatch.add(new BulkExistingEntryHolder(learnedExercise,
                        existentExercise.getCurriculumExerciseId(), timeStamp));
            }
        } else {
            // New records keep the server's timestamp, converted to local time, rather than the
            // current time.
            bulkInsertBatch.add(new BulkNewEntryHolder(learnedExercise, timeStamp));
        }
    }
}
