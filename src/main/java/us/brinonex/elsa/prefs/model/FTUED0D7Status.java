/*
 * Holds mutable fields that Gson maps to and from JSON under the snake_case keys in the
 * annotations. Each of the ten fields has a getter and a setter, and none of them checks or
 * derives a value, so any rule about days or lessons is kept by the callers. The booleans start
 * false, the numbers zero and the two strings null.
 */
package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Progress of a new user through the day 0 to day 7 experience: the day reached, the module matched
 * to the user's purpose and proficiency, that day's lessons, when the daily popup was last shown
 * (yyyyMMdd) and when the account was created (0 until known).
 */
public class FTUED0D7Status {

    @SerializedName("d0_d7_enabled_new_user")
    private boolean d0D7EnabledNewUser;
    @SerializedName("new_user")
    private boolean newUser;
    @SerializedName("day_count")
    private int dayCount;
    @SerializedName("lessons_day")
    private int lessonsDay;
    @SerializedName("matched_module_id")
    private String matchedModuleId;
    @SerializedName("current_lesson_ids")
    private List<String> currentLessonIds;
    @SerializedName("popup_shown_day")
    private String popupShownDay;
    @SerializedName("user_creation_timestamp")
    private long userCreationTimestamp;
    @SerializedName("finished")
    private boolean finished;
    @SerializedName("todays_lessons_completed")
    private boolean todaysLessonsCompleted;

    /**
     * Gson uses this no-argument constructor when reading JSON, so a stored record without
     * current_lesson_ids still gets an empty list instead of null.
     */
    public FTUED0D7Status() {
        this.currentLessonIds = new ArrayList<>();
    }

    public boolean isD0D7EnabledNewUser() {
        return d0D7EnabledNewUser;
    }

    public void setD0D7EnabledNewUser(boolean d0D7EnabledNewUser) {
        this.d0D7EnabledNewUser = d0D7EnabledNewUser;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
    }

    public int getDayCount() {
        return dayCount;
    }

    public void setDayCount(int dayCount) {
        this.dayCount = dayCount;
    }

    public int getLessonsDay() {
        return lessonsDay;
    }

    public void setLessonsDay(int lessonsDay) {
        this.lessonsDay = lessonsDay;
    }

    public String getMatchedModuleId() {
        return matchedModuleId;
    }

    public void setMatchedModuleId(String matchedModuleId) {
        this.matchedModuleId = matchedModuleId;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this status directly.
     */
    public List<String> getCurrentLessonIds() {
        return currentLessonIds;
    }

    /**
     * Keeps the given list itself; passing null replaces the empty list that the constructor set.
     */
    public void setCurrentLessonIds(List<String> currentLessonIds) {
        this.currentLessonIds = currentLessonIds;
    }

    public String getPopupShownDay() {
        return popupShownDay;
    }

    public void setPopupShownDay(String popupShownDay) {
        this.popupShownDay = popupShownDay;
    }

    public long getUserCreationTimestamp() {
        return userCreationTimestamp;
    }

    public void setUserCreationTimestamp(long userCreationTimestamp) {
        this.userCreationTimestamp = userCreationTimestamp;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isTodaysLessonsCompleted() {
        return todaysLessonsCompleted;
    }

    public void setTodaysLessonsCompleted(boolean todaysLessonsCompleted) {
        this.todaysLessonsCompleted = todaysLessonsCompleted;
    }
}
