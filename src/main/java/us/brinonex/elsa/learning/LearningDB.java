/*
 * Keeps a learner's pronunciation practice history in a local SQLite database with three tables:
 * per-exercise summaries, per-lesson scores and favorites. Write paths copy model getters into
 * ContentValues and turn stress-marker and phoneme lists into JSON with a shared Gson. Read paths
 * filter by a list of game types, sort newest first, and rebuild models by reading cursor columns
 * by position. Because reads use fixed indexes, the column order in the CREATE statements is the
 * contract between writers and readers. Upgrades rerun the create statements, which only add
 * missing tables, and then add any missing columns to older tables with ALTER TABLE.
 */
package us.brinonex.elsa.learning;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.api.speech.server.model.receiver.WordStressMarker;
import us.brinonex.elsa.game.GameType;
import us.brinonex.elsa.learning.model.BulkExistingEntryHolder;
import us.brinonex.elsa.learning.model.BulkNewEntryHolder;
import us.brinonex.elsa.learning.model.LearnedExercise;
import us.brinonex.elsa.learning.model.LearnedLesson;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * As an SQLiteOpenHelper, the database is opened on the first getWritableDatabase call, and
 * onCreate or onUpgrade runs then. The data methods are package-private, so only classes in this
 * package can call them.
 */
public class LearningDB extends SQLiteOpenHelper {
    /**
     * Raising this number makes the helper call onUpgrade on devices that hold an older file, so
     * any schema change needs a matching step there.
     */
    private static final int DATABASE_VERSION = 7;
    /**
     * Name of the database file the helper opens or creates; changing it would start a new, empty
     * store and leave old data behind.
     */
    private static final String DATABASE_NAME = "learningDb";
    private static final String SUMMARY_TABLE = "summary_table";
    private static final String FAVORITES_TABLE = "favorites_table";
    private static final String LESSONS_TABLE = "table_lessons";

    // regular exercises table fields
    private static final String COLUMN_MODULE_ID = "module_id";
    /**
     * Used in the summary, favorites and lessons tables; in the summary table it is compared as
     * text in every WHERE clause.
     */
    private static final String COLUMN_LESSON_ID = "lesson_id";
    private static final String COLUMN_LESSON_NUMERIC = "lesson_numeric_id";
    /**
     * Integer position of the exercise in the curriculum, and the key that updates may rewrite to
     * move a row to a new index.
     */
    private static final String COLUMN_LESSON_EXERCISE = "exercise_id";
    private static final String COLUMN_EXERCISE = "exercise";
    private static final String COLUMN_ELSA_SOUND = "elsa_sound";
    private static final String COLUMN_SCORE_TYPE = "score_type";
    /**
     * Holds the JSON text of the stress-marker list; readers turn it back into objects with
     * parseWordStressMarkers.
     */
    private static final String COLUMN_STRESS_MARKERS = "stress_markers";
    /**
     * Holds the JSON text of the phoneme list, read back through parsePhonemes.
     */
    private static final String COLUMN_PHONEMES = "phonemes";
    private static final String COLUMN_INITIAL_SCORE = "initial_score";
    private static final String COLUMN_INITIAL_SOUND_PATH = "initial_sound_path";
    /**
     * Written from getLatestScore, so it stores whatever score the model reports as latest, not a
     * maximum computed here.
     */
    private static final String COLUMN_BEST_SCORE = "best_score";
    private static final String COLUMN_BEST_SOUND_PATH = "best_sound_path";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_GAME_TYPE = "game_type";
    private  static final String COLUMN_REGULAR_SCORE = "regular_score";
    private static final String COLUMN_ADVANCED_SCORE = "advanced_score";
    /**
     * Added to older summary tables in onUpgrade with DEFAULT 0, so rows saved before it existed
     * read back a try count of 0.
     */
    private static final String COL_TRY_COUNT = "no_of_try";
    private static final String COL_TRANSLATIONS = "translation";

    /**
     * Only the favorites table has this column; in this class that table is only created and
     * cleared.
     */
    private static final String COLUMN_USER_SOUND_PATH = "user_sound_path";

    // lesson table fields
    private static final String COL_TOTAL_POINTS = "total_points";
    /**
     * The lesson score columns are NOT NULL integers, except the lnk and drp columns, which allow
     * NULL and are read back as -1 when empty.
     */
    private static final String COL_EPS_SCORE = "eps_score";
    private static final String COL_ONS_SCORE = "ons_score";
    private static final String COL_NS_SCORE = "ns_score";
    private static final String COL_SIS_SCORE = "sis_score";
    private static final String COL_WSS_SCORE = "wss_score";
    private static final String COL_LIS_SCORE = "lis_score";
    private static final String COL_FLS_SCORE = "fls_score";
    private static final String COL_LNK_SCORE = "lnk_score";
    private static final String COL_DRP_SCORE = "drp_score";

    /**
     * One shared instance serves every write path; the two parse methods build their own Gson on
     * each call.
     */
    private static final Gson gson = new Gson();

    public LearningDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the cursor indexes used by loadExercises: timestamp is 0, module
        // 1, lesson 2, exercise index 3, game type 4, exercise 5, elsa sound 6, score type 7,
        // stress markers 8, phonemes 9, initial score 10, initial path 11, best score 12, best
        // path 13, try count 14, translation 15.
        String summaryTableCreateSQL = "CREATE TABLE IF NOT EXISTS " + SUMMARY_TABLE + "("
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + COLUMN_MODULE_ID + " VARCHAR(50),"
                + COLUMN_LESSON_ID + " VARCHAR(50),"
                + COLUMN_LESSON_EXERCISE + " INTEGER NOT NULL,"
                + COLUMN_GAME_TYPE + " VARCHAR(50),"
                + COLUMN_EXERCISE + " VARCHAR(100),"
                + COLUMN_ELSA_SOUND + " VARCHAR(50),"
                + COLUMN_SCORE_TYPE + " VARCHAR(100),"
                + COLUMN_STRESS_MARKERS + " VARCHAR(100),"
                + COLUMN_PHONEMES + " VARCHAR(100),"
                + COLUMN_INITIAL_SCORE + " INTEGER NOT NULL,"
                + COLUMN_INITIAL_SOUND_PATH + " VARCHAR(100),"
                + COLUMN_BEST_SCORE + " INTEGER NOT NULL,"
                + COLUMN_BEST_SOUND_PATH + " VARCHAR(100),"
                + COL_TRY_COUNT + " INTEGER NOT NULL,"
                + COL_TRANSLATIONS + " VARCHAR(100))";
        // IF NOT EXISTS lets onUpgrade call this method again without touching tables that already
        // exist.
        db.execSQL(summaryTableCreateSQL);

        String favoritesTableCreateSQL = "CREATE TABLE IF NOT EXISTS " + FAVORITES_TABLE + "("
                + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + COLUMN_MODULE_ID + " VARCHAR(50),"
                + COLUMN_LESSON_ID + " VARCHAR(50),"
                + COLUMN_LESSON_EXERCISE + " INTEGER NOT NULL,"
                + COLUMN_GAME_TYPE + " VARCHAR(50),"
                + COLUMN_EXERCISE + " VARCHAR(100),"
                + COLUMN_ELSA_SOUND + " VARCHAR(50),"
                + COLUMN_SCORE_TYPE + " VARCHAR(100),"
                + COLUMN_STRESS_MARKERS + " VARCHAR(100),"
                + COLUMN_PHONEMES + " VARCHAR(100),"
                + COLUMN_USER_SOUND_PATH + " VARCHAR(100))";
        db.execSQL(favoritesTableCreateSQL);

        // Column order fixes the indexes in loadLessons; lnk_score (15) and drp_score (16) come
        // last and have no NOT NULL, matching the nullable columns that onUpgrade adds to older
        // tables.
        String lessonsTableCreateSQL = "CREATE TABLE IF NOT EXISTS " + LESSONS_TABLE + " " +
                "(" + COLUMN_TIMESTAMP + " DATETIME DEFAULT CURRENT_TIMESTAMP, " +
                COLUMN_MODULE_ID + " VARCHAR(50), " +
                COLUMN_LESSON_ID + " VARCHAR(50), " +
                COLUMN_LESSON_NUMERIC + " INTEGER NOT NULL, " +
                COLUMN_GAME_TYPE + " VARCHAR(50), " +
                COL_TOTAL_POINTS + " INTEGER NOT NULL, " +
                COLUMN_REGULAR_SCORE + " INTEGER NOT NULL, " +
                COLUMN_ADVANCED_SCORE + " INTEGER NOT NULL, " +
                COL_EPS_SCORE + " INTEGER NOT NULL, " +
                COL_ONS_SCORE + " INTEGER NOT NULL, " +
                COL_NS_SCORE + " INTEGER NOT NULL, " +
                COL_WSS_SCORE + " INTEGER NOT NULL, " +
                COL_SIS_SCORE + " INTEGER NOT NULL, " +
                COL_LIS_SCORE + " INTEGER NOT NULL, " +
                COL_FLS_SCORE + " INTEGER NOT NULL, " +
                COL_LNK_SCORE + " INTEGER, " +
                COL_DRP_SCORE + " INTEGER" + ")";
        db.execSQL(lessonsTableCreateSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The guard means a call with equal or lower versions changes nothing.
        if (newVersion > oldVersion) {
            // Add new tables here
            onCreate(db);

            // Add new columns here
            if(oldVersion <= 6) {
                // For a file at version 6 or below, the lessons table may lack these columns;
                // existing rows get -1, the same value loadLessons uses for NULL.
                addColumnIfMissing(db, LESSONS_TABLE, COL_LNK_SCORE, " DEFAULT -1");
                addColumnIfMissing(db, LESSONS_TABLE, COL_DRP_SCORE, " DEFAULT -1");
            }

            // These run on every upgrade whatever the old version, which is harmless because
            // addColumnIfMissing skips columns that are already present.
            addColumnIfMissing(db, SUMMARY_TABLE, COL_TRY_COUNT, " DEFAULT 0");
            // An empty type string gives a column with no declared type or default, so existing
            // rows hold NULL there.
            addColumnIfMissing(db, SUMMARY_TABLE, COL_TRANSLATIONS, "");
        }
    }

    /*
     * Clear all the records from the database
     */
    void clearAll() {
        // Deletes every row from all three tables but keeps the schema, so later inserts work
        // without recreating anything.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(SUMMARY_TABLE, null, null);
        db.delete(FAVORITES_TABLE, null, null);
        db.delete(LESSONS_TABLE, null, null); // clear lessons table
    }

    /*
     * This method inserts performance summary of an exercise into summary table
     */
    void insertExercise(LearnedExercise exercise) {
        // An empty createdAt makes the private overload stamp the row with the current time.
        insertExercise(exercise, "");
    }

    void deleteLesson(LearnedLesson lesson) {
        // A null lesson is ignored instead of failing when its getters are called.
        if (lesson == null) {
            return;
        }

        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = COLUMN_MODULE_ID + " = ? AND " + COLUMN_LESSON_ID + " = ? AND " + COLUMN_LESSON_NUMERIC + " = ?";
        // The numeric id is bound as text; SQLite applies the column's integer affinity to the
        // bound value, so "3" still matches a stored 3.
        String[] whereArgs = new String[]{
                lesson.getModuleId(), lesson.getLessonId(), String.valueOf(lesson.getLessonNumericId())};
        db.delete(LESSONS_TABLE, whereClause, whereArgs);
    }

    void deleteExercise(LearnedExercise learnedExercise) {
        // Removes summary rows whose exercise text, module, lesson and exercise index all match,
        // so duplicate rows with the same key are all deleted.
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = COLUMN_EXERCISE + " = ? AND " +
                COLUMN_MODULE_ID + " = ? AND " +
                COLUMN_LESSON_ID + " = ? AND " +
                COLUMN_LESSON_EXERCISE + " = ?";
        String whereArgs[] = {learnedExercise.getExercise(),
                learnedExercise.getModuleId(),
                String.valueOf(learnedExercise.getLessonId()),
                String.valueOf(learnedExercise.getCurriculumExerciseId())};
        db.delete(SUMMARY_TABLE, whereClause, whereArgs);
    }

    void insertLesson(LearnedLesson lesson) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The lesson timestamp comes from the model's last-played value, unlike summary rows,
        // which store a formatted date string.
        contentValues.put(COLUMN_TIMESTAMP, lesson.getLastPlayedTimeMillis());
        contentValues.put(COLUMN_MODULE_ID, lesson.getModuleId());
        contentValues.put(COLUMN_LESSON_ID, lesson.getLessonId());
        contentValues.put(COLUMN_LESSON_NUMERIC, lesson.getLessonNumericId());
        // A missing game type is stored as an empty string, and loadLessons later passes that
        // string to GameType.from.
        contentValues.put(COLUMN_GAME_TYPE, lesson.getGameType() != null ? lesson.getGameType().getGameType() : "");
        contentValues.put(COL_TOTAL_POINTS, lesson.getTotalPoints());
        contentValues.put(COLUMN_ADVANCED_SCORE, lesson.getAdvancedScore());
        contentValues.put(COLUMN_REGULAR_SCORE, lesson.getRegularScore());
        contentValues.put(COL_EPS_SCORE, lesson.getEpsScore());
        contentValues.put(COL_ONS_SCORE, lesson.getOnsScore());
        contentValues.put(COL_NS_SCORE, lesson.getNsScore());
        contentValues.put(COL_SIS_SCORE, lesson.getSisScore());
        contentValues.put(COL_WSS_SCORE, lesson.getWssScore());
        contentValues.put(COL_LIS_SCORE, lesson.getLisScore());
        contentValues.put(COL_FLS_SCORE, lesson.getFlsScore());
        contentValues.put(COL_LNK_SCORE, lesson.getLnkScore());
        contentValues.put(COL_DRP_SCORE, lesson.getDrpScore());
        // Each call adds a new row, with no check for an existing row for the same lesson;
        // replacing a lesson means calling deleteLesson first.
        db.insert(LESSONS_TABLE, null, contentValues);
    }

    /*
     * This method updates performance summary of an exercise into summary table
     */
    void updateExercise(LearnedExercise exercise, int existingQuestionIndex) {
        // Passes an empty createdAt so the update stamps the row with the current time.
        updateExercise(exercise, "", existingQuestionIndex);
    }

    /*
     * This method inserts performance summary of an exercise into summary table
     */
    private void insertExercise(LearnedExercise exercise, String createdAt) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // Insert a row in the DB
        contentValues.put(COLUMN_TIMESTAMP, StringUtils.isNullOrEmpty(createdAt) ?
                DateUtils.getYMDTFormat(System.currentTimeMillis()) : createdAt);
        contentValues.put(COLUMN_MODULE_ID, exercise.getModuleId());
        contentValues.put(COLUMN_LESSON_ID, exercise.getLessonId());
        contentValues.put(COLUMN_LESSON_EXERCISE, exercise.getCurriculumExerciseId());
        contentValues.put(COLUMN_GAME_TYPE, exercise.getGameType());
        contentValues.put(COLUMN_EXERCISE, exercise.getExercise());
        contentValues.put(COLUMN_ELSA_SOUND, exercise.getElsaSoundPath());
        contentValues.put(COLUMN_SCORE_TYPE, exercise.getScoreType());
        contentValues.put(COLUMN_STRESS_MARKERS, gson.toJson(exercise.getStressMarkers()));
        contentValues.put(COLUMN_PHONEMES, gson.toJson(exercise.getPhonemes()));
        contentValues.put(COLUMN_INITIAL_SCORE, exercise.getInitialScore());
        contentValues.put(COLUMN_INITIAL_SOUND_PATH, exercise.getInitialSoundPath());
        contentValues.put(COLUMN_BEST_SCORE, exercise.getLatestScore());
        contentValues.put(COLUMN_BEST_SOUND_PATH, exercise.getBestSoundPath());
        contentValues.put(COL_TRY_COUNT, exercise.getNumberOfTry());
        contentValues.put(COL_TRANSLATIONS, exercise.getTranslation());
        db.insert(SUMMARY_TABLE, null, contentValues);
        // Closes the handle after the single insert.
        db.close();
    }

    /*
     * This method updates performance summary of an exercise into summary table
     */
    private void updateExercise(LearnedExercise exercise, String createdAt, int existingQuestionIndex) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        // The timestamp is refreshed on every update, so an updated exercise moves to the top of
        // the newest-first list in loadExercises.
        contentValues.put(COLUMN_TIMESTAMP, StringUtils.isNullOrEmpty(createdAt) ?
                DateUtils.getYMDTFormat(System.currentTimeMillis()) : createdAt);
        contentValues.put(COLUMN_SCORE_TYPE, exercise.getScoreType());
        // Writes the current curriculum index, so a row found under the old index is moved to the
        // new one.
        contentValues.put(COLUMN_LESSON_EXERCISE, exercise.getCurriculumExerciseId());
        contentValues.put(COLUMN_STRESS_MARKERS, gson.toJson(exercise.getStressMarkers()));
        contentValues.put(COLUMN_PHONEMES, gson.toJson(exercise.getPhonemes()));
        contentValues.put(COLUMN_INITIAL_SCORE, exercise.getInitialScore());
        contentValues.put(COLUMN_INITIAL_SOUND_PATH, exercise.getInitialSoundPath());
        contentValues.put(COLUMN_BEST_SCORE, exercise.getLatestScore());
        contentValues.put(COLUMN_BEST_SOUND_PATH, exercise.getBestSoundPath());
        contentValues.put(COLUMN_ELSA_SOUND, exercise.getElsaSoundPath());
        contentValues.put(COL_TRY_COUNT, exercise.getNumberOfTry());
        contentValues.put(COL_TRANSLATIONS, exercise.getTranslation());
        // Updating row
        String whereClause = COLUMN_EXERCISE + " = ? AND " +
                COLUMN_MODULE_ID + " = ? AND " +
                COLUMN_LESSON_ID + " = ? AND (" + COLUMN_LESSON_EXERCISE + " = ? OR " +
                COLUMN_LESSON_EXERCISE + " = ?)";
        String whereArgs[] = {exercise.getExercise(), exercise.getModuleId(),
                String.valueOf(exercise.getLessonId()),
                String.valueOf(exercise.getCurriculumExerciseId()),
                String.valueOf(existingQuestionIndex)};
        db.update(SUMMARY_TABLE, contentValues, whereClause, whereArgs);
    }

    void insertExercises(List<BulkNewEntryHolder> entryHolderList) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Each holder becomes its own insert on the same open handle, which is closed once after
        // the loop.
        for (BulkNewEntryHolder holder : entryHolderList) {
            LearnedExercise learnedExercise = holder.getLearnedExercise();
            ContentValues contentValues = new ContentValues();
            // Insert a row in the DB
            contentValues.put(COLUMN_TIMESTAMP, !StringUtils.isNullOrEmpty(holder.getCreatedAt()) ?
                    holder.getCreatedAt() : DateUtils.getYMDTFormat(System.currentTimeMillis()));
            contentValues.put(COLUMN_MODULE_ID, learnedExercise.getModuleId());
            contentValues.put(COLUMN_LESSON_ID, learnedExercise.getLessonId());
            contentValues.put(COLUMN_LESSON_EXERCISE, learnedExercise.getCurriculumExerciseId());
            contentValues.put(COLUMN_GAME_TYPE, learnedExercise.getGameType());
            contentValues.put(COLUMN_EXERCISE, learnedExercise.getExercise());
            contentValues.put(COLUMN_ELSA_SOUND, learnedExercise.getElsaSoundPath());
            contentValues.put(COLUMN_SCORE_TYPE, learnedExercise.getScoreType());
            contentValues.put(COLUMN_STRESS_MARKERS, gson.toJson(learnedExercise.getStressMarkers()));
            contentValues.put(COLUMN_PHONEMES, gson.toJson(learnedExercise.getPhonemes()));
            contentValues.put(COLUMN_INITIAL_SCORE, learnedExercise.getInitialScore());
            contentValues.put(COLUMN_INITIAL_SOUND_PATH, learnedExercise.getInitialSoundPath());
            contentValues.put(COLUMN_BEST_SCORE, learnedExercise.getLatestScore());
            contentValues.put(COLUMN_BEST_SOUND_PATH, learnedExercise.getBestSoundPath());
            contentValues.put(COL_TRY_COUNT, learnedExercise.getNumberOfTry());
            contentValues.put(COL_TRANSLATIONS, learnedExercise.getTranslation());
            db.insert(SUMMARY_TABLE, null, contentValues);
        }
        db.close();
    }

    /**
     * Unlike updateExercise, this also rewrites module, lesson, game type and exercise text, so a
     * holder can change its game type while the key columns are rewritten to the same values they
     * were matched on.
     */
    void updateExercises(List<BulkExistingEntryHolder> existingEntryHolders) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (BulkExistingEntryHolder holder : existingEntryHolders) {
            LearnedExercise learnedExercise = holder.getLearnedExercise();
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_TIMESTAMP, !StringUtils.isNullOrEmpty(holder.getCreatedAt()) ?
                    holder.getCreatedAt() : DateUtils.getYMDTFormat(System.currentTimeMillis()));
            contentValues.put(COLUMN_SCORE_TYPE, learnedExercise.getScoreType());
            contentValues.put(COLUMN_MODULE_ID, learnedExercise.getModuleId());
            contentValues.put(COLUMN_LESSON_ID, learnedExercise.getLessonId());
            contentValues.put(COLUMN_LESSON_EXERCISE, learnedExercise.getCurriculumExerciseId());
            contentValues.put(COLUMN_GAME_TYPE, learnedExercise.getGameType());
            contentValues.put(COLUMN_EXERCISE, learnedExercise.getExercise());
            contentValues.put(COLUMN_STRESS_MARKERS, gson.toJson(learnedExercise.getStressMarkers()));
            contentValues.put(COLUMN_PHONEMES, gson.toJson(learnedExercise.getPhonemes()));
            contentValues.put(COLUMN_INITIAL_SCORE, learnedExercise.getInitialScore());
            contentValues.put(COLUMN_INITIAL_SOUND_PATH, learnedExercise.getInitialSoundPath());
            contentValues.put(COLUMN_BEST_SCORE, learnedExercise.getLatestScore());
            contentValues.put(COLUMN_BEST_SOUND_PATH, learnedExercise.getBestSoundPath());
            contentValues.put(COLUMN_ELSA_SOUND, learnedExercise.getElsaSoundPath());
            contentValues.put(COL_TRY_COUNT, learnedExercise.getNumberOfTry());
            contentValues.put(COL_TRANSLATIONS, learnedExercise.getTranslation());
            // Updating row
            String whereClause = COLUMN_EXERCISE + " = ? AND " +
                    COLUMN_MODULE_ID + " = ? AND " +
                    COLUMN_LESSON_ID + " = ? AND (" + COLUMN_LESSON_EXERCISE + " = ? OR " +
                    COLUMN_LESSON_EXERCISE + " = ?)";
            // As in updateExercise, the old index comes from the holder, so a row stored under
            // getExisitngQuestionIndex is moved to the current curriculum index.
            String whereArgs[] = {learnedExercise.getExercise(), learnedExercise.getModuleId(),
                    String.valueOf(learnedExercise.getLessonId()),
                    String.valueOf(learnedExercise.getCurriculumExerciseId()),
                    String.valueOf(holder.getExisitngQuestionIndex())};
            db.update(SUMMARY_TABLE, contentValues, whereClause, whereArgs);
        }
        db.close();
    }

    /*
     * Return a list of regular exercises based on game type
     */
    List<LearnedExercise> loadExercises(List<String> gameList) {
        List<LearnedExercise> learnedExercises = new ArrayList<>();

        // Builds one placeholder per game type joined by OR; for ["A", "B"] the clause is
        // "game_type =?  OR game_type =? ", and the array below binds A then B in the same order.
        String sel = "";
        int count = 0;
        for (String game : gameList) {
            if (count != 0) {
                sel = sel + " OR ";
            }
            sel = sel + COLUMN_GAME_TYPE + " =? ";
            count++;
        }

        // The list order must match the placeholder order above; a repeated name only adds a
        // redundant OR term.
        String whereArgs[] = gameList.toArray(new String[gameList.size()]);
        String selectQuery = "SELECT * FROM " + SUMMARY_TABLE + " WHERE " + sel + " ORDER BY " + COLUMN_TIMESTAMP + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, whereArgs);

        // moveToFirst returns false when nothing matches, so the result is an empty list, not
        // null.
        if (cursor.moveToFirst()) {
            do {
                // Columns are read by index in CREATE order, so adding a column anywhere but the
                // end would misalign every argument after it.
                LearnedExercise exercise =
                        new LearnedExercise(cursor.getString(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                Integer.parseInt(cursor.getString(3)),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                parseWordStressMarkers(cursor.getString(8)),
                                parsePhonemes(cursor.getString(9)),
                                Integer.parseInt(cursor.getString(10)),
                                cursor.getString(11),
                                Integer.parseInt(cursor.getString(12)),
                                cursor.getString(13),
                                cursor.getInt(14),
                                cursor.getString(15));
                learnedExercises.add(exercise);

            } while (cursor.moveToNext());
        }
        // The cursor is closed once all rows are copied into model objects, so the returned list
        // does not depend on the database staying open.
        cursor.close();

        return learnedExercises;
    }

    /*
     * Retrieve the user lessons based on the gameTypes
     */
    List<LearnedLesson> loadLessons(List<String> gameList) {
        // Same OR-joined placeholder scheme as loadExercises, with one bound argument per game
        // type.
        String sel = "";
        int count = 0;
        for (String game : gameList) {
            if (count != 0) {
                sel = sel + " OR ";
            }
            sel = sel + COLUMN_GAME_TYPE + " =? ";
            count++;
        }

        String whereArgs[] = gameList.toArray(new String[gameList.size()]);

        List<LearnedLesson> lessons = new ArrayList<>();

        // In this table the timestamp holds the last-played value written by insertLesson, so
        // sorting is by that value.
        String selectQuery = "SELECT * FROM " + LESSONS_TABLE + " WHERE " + sel + " ORDER BY " + COLUMN_TIMESTAMP + " DESC";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, whereArgs);

        if (cursor.moveToFirst()) {
            do {
                int lnkScore = -1;
                // A NULL here, from rows saved without these columns, becomes -1, the same value
                // onUpgrade gives older rows.
                if(!cursor.isNull(15)) {
                    lnkScore =  cursor.getInt(15);
                }

                int drpScore = -1;
                if(!cursor.isNull(16)) {
                    drpScore =  cursor.getInt(16);
                }

                // Indexes follow the CREATE order, where wss comes before sis at 11 and 12, unlike
                // the order of the put calls in insertLesson.
                LearnedLesson lesson = new LearnedLesson(cursor.getString(0),           //timestamp
                        cursor.getString(1),           //moduleId
                        cursor.getString(2),           //lessonId
                        cursor.getInt(3),              //lessonNumericId
                        GameType.from(cursor.getString(4)), //gameType
                        cursor.getInt(5),              //totalPoints,
                        cursor.getInt(6),              //regularScore
                        cursor.getInt(7),              //advancedScore
                        cursor.getInt(8),              //EPS
                        cursor.getInt(9),              //ONS
                        cursor.getInt(10),             //NS
                        cursor.getInt(11),             //WSS
                        cursor.getInt(12),             //SIS
                        cursor.getInt(13),             //LIS
                        cursor.getInt(14),             //FLS
                        lnkScore,
                        drpScore);
                lessons.add(lesson);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return lessons;
    }

    private List<WordStressMarker> parseWordStressMarkers(String wordStressMarker) {
        // The anonymous TypeToken subclass keeps the generic type List<WordStressMarker>, which
        // Gson needs to build the list elements.
        Type type = new TypeToken<List<WordStressMarker>>() {
        }.getType();
        List<WordStressMarker> markers = new ArrayList<>();
        try {
            // Malformed JSON throws and leaves the empty list in place. Valid JSON "null", which
            // Gson writes for a null list, or a null column gives null, not an empty list.
            markers = new Gson().fromJson(wordStressMarker, type);
        } catch (Exception e) {
        }
        return markers;
    }

    private List<Phoneme> parsePhonemes(String phonemes) {
        // Same pattern as parseWordStressMarkers, with the element type set to Phoneme.
        Type type = new TypeToken<List<Phoneme>>() {
        }.getType();
        List<Phoneme> phonemeList = new ArrayList<>();
        try {
            // Any parse exception leaves the empty default; a stored "null" or a null column
            // yields null.
            phonemeList = new Gson().fromJson(phonemes, type);
        } catch (Exception e) {
        }
        return phonemeList;
    }

    /**
     * The type string is appended directly after the column name, so it must start with a space; "
     * DEFAULT -1" gives "ALTER TABLE table_lessons ADD COLUMN lnk_score DEFAULT -1".
     */
    private void addColumnIfMissing(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        if (!columnExists(db, tableName, columnName)) {
            // Called only when the column is missing, so ALTER TABLE does not fail on an existing
            // column during repeat upgrades.
            String addColumnStatement = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + columnType;
            try {
                db.execSQL(addColumnStatement);
            } catch (Exception e){
                // ignore, query should not be failing except in rare cases
            }
        }
    }

    /**
     * LIMIT 0 returns no rows, but the cursor still reports the table's column names, which is
     * enough for getColumnIndex.
     */
    private boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean exists = false;
        Cursor cursor = null;
        String checkColumnSQL = "SELECT * FROM " + tableName + " LIMIT 0";
        try {
            cursor = db.rawQuery(checkColumnSQL, null);
            // getColumnIndex returns -1 for a name not in the result set, which is the only case
            // treated as absent.
            int index = cursor.getColumnIndex(columnName);
            exists = index != -1;
        } catch (Exception e) {
            // contract : do not crash the app
        } finally {
            // The cursor stays null if rawQuery threw, so the check avoids calling close on
            // nothing.
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }
}
