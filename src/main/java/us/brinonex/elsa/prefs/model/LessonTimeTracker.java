/*
 * Holds one record of lesson practice time as a value that Gson writes to and reads from stored
 * JSON under the snake_case keys given by SerializedName. Every field is final and is set only by
 * the constructor, with no setters, so changing the time or the play count means building a new
 * tracker. The getters return the fields as they are.
 */
package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Time spent on a lesson: when it was last played or downloaded, the day practised (yyyyMMdd, empty for a
 * download), the user, the seconds spent that day and how many times it was played.
 */
public class LessonTimeTracker {

    /**
     * When Gson reads a stored record, it fills these final fields by reflection without calling
     * the constructor. A key missing from the JSON leaves its field null or zero.
     */
    @SerializedName("lesson_id")
    private final String lessonId;
    @SerializedName("lesson_resource_path")
    private final String lessonResourcePath;
    @SerializedName("last_played_time_millis")
    private final long lastPlayedTimeMillis;
    @SerializedName("module_id")
    private final String moduleId;
    @SerializedName("day_practiced")
    private final String dayPracticed;
    @SerializedName("user_id")
    private final String userId;
    @SerializedName("duration")
    private final int duration;
    @SerializedName("played_count")
    private final int playedCount;

    /**
     * Arguments are stored as given, with no checks: null strings stay null, and duration or
     * playedCount may be zero.
     */
    public LessonTimeTracker(String lessonId, String lessonResourcePath, long lastPlayedTimeMillis,
                             String moduleId, String dayPracticed, String userId, int duration,
                             int playedCount) {
        this.lessonId = lessonId;
        this.lessonResourcePath = lessonResourcePath;
        this.lastPlayedTimeMillis = lastPlayedTimeMillis;
        this.moduleId = moduleId;
        this.dayPracticed = dayPracticed;
        this.userId = userId;
        this.duration = duration;
        this.playedCount = playedCount;
    }

    public String getLessonId() {
        return lessonId;
    }

    public String getLessonResourcePath() {
        return lessonResourcePath;
    }

    public long getLastPlayedTimeMillis() {
        return lastPlayedTimeMillis;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getDayPracticed() {
        return dayPracticed;
    }

    public String getUserId() {
        return userId;
    }

    public int getDuration() {
        return duration;
    }

    public int getPlayedCount() {
        return playedCount;
    }
}
