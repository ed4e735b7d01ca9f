package us.brinonex.elsa.prefs.helper;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.api.speech.server.model.receiver.Phoneme;
import us.brinonex.elsa.prefs.model.WordListExerciseEntry;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Keeps the progress of the word list being practised (one lesson at a time): the scored entry of
 * each exercise and the lesson score of the last finished game, as JSON in the given prefs.
 */
public class WordListDataPrefsHandler {
    private static final String WORD_LIST_DATA_KEY = "word.list.data.key";

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public WordListDataPrefsHandler(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static class WordListData {
        @SerializedName("module_id")
        private final String moduleId;
        @SerializedName("lesson_id")
        private final String lessonId;
        @SerializedName("entries")
        private final List<WordListExerciseEntry> entries;
        @SerializedName("score")
        private int score;

        WordListData(String moduleId, String lessonId) {
            this.moduleId = moduleId;
            this.lessonId = lessonId;
            this.entries = new ArrayList<>();
        }
    }

    private WordListData load() {
        String json = prefs.getString(WORD_LIST_DATA_KEY, null);
        if (StringUtils.isNullOrEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, WordListData.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    private void save(WordListData data) {
        prefs.edit().putString(WORD_LIST_DATA_KEY, data == null ? null : gson.toJson(data)).apply();
    }

    /**
     * Starts a new, empty record when the stored one belongs to another word list lesson.
     */
    public void checkCurrentDataModel(String moduleId, String lessonId) {
        WordListData data = load();
        if (data == null || !StringUtils.equals(data.moduleId, moduleId) || !StringUtils.equals(data.lessonId, lessonId)) {
            save(new WordListData(moduleId, lessonId));
        }
    }

    public List<WordListExerciseEntry> getEntries() {
        WordListData data = load();
        return data != null && data.entries != null ? data.entries : new ArrayList<>();
    }

    /**
     * The lesson score (0-100) of the last finished game, or 0.
     */
    public int getScore() {
        WordListData data = load();
        return data != null ? data.score : 0;
    }

    /**
     * The stored entry of the exercise with this id and sentence, or null when it was not played.
     */
    public WordListExerciseEntry getWordEntry(int exerciseId, String sentence) {
        for (WordListExerciseEntry entry : getEntries()) {
            if (entry.getExerciseId() == exerciseId && StringUtils.equals(entry.getSentence(), sentence)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Stores the result of one exercise, replacing an earlier result of the same exercise.
     */
    public void onStreamFinish(String streamId, int exerciseId, String sentence, List<Phoneme> phonemes, float onsScore) {
        WordListData data = load();
        if (data == null) {
            return;
        }
        List<WordListExerciseEntry> entries = data.entries;
        WordListExerciseEntry newEntry = new WordListExerciseEntry(streamId, exerciseId, sentence, phonemes, onsScore);
        for (int i = 0; i < entries.size(); i++) {
            WordListExerciseEntry entry = entries.get(i);
            if (entry.getExerciseId() == exerciseId && StringUtils.equals(entry.getSentence(), sentence)) {
                entries.set(i, newEntry);
                save(data);
                return;
            }
        }
        entries.add(newEntry);
        save(data);
    }

    public void onGameFinish(float score) {
        WordListData data = load();
        if (data == null) {
            return;
        }
        data.score = Math.round(score);
        save(data);
    }

    public void clearPrevEntries() {
        save(null);
    }
}
