/*
 * One day's practice counts as Gson reads them; both counts are ints and read 0 when their key is
 * absent.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

/**
 * Practice totals for one day; day is yyyyMMdd.
 */
public class Statistics {

    /**
     * day is kept as text; fixed-width yyyyMMdd strings compare in date order, so sorting them as
     * strings orders the days.
     */
    @SerializedName("day")
    private final String day;
    @SerializedName("lessons_done")
    private final int lessonsDone;
    /**
     * secondsSpent is in seconds; for whole minutes divide by 60, so 150 gives 2 by int division.
     */
    @SerializedName("seconds_spent")
    private final int secondsSpent;

    public Statistics(String day, int lessonsDone, int secondsSpent) {
        this.day = day;
        this.lessonsDone = lessonsDone;
        this.secondsSpent = secondsSpent;
    }

    public String getDay() {
        return day;
    }

    public int getLessonsDone() {
        return lessonsDone;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }
}
