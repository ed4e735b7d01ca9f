/*
 * Holds an unchangeable snapshot of the day, the time it was taken and the search count,
 * serialized by Gson under the given keys; recording another search means building a new instance
 * with the new count.
 */
package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Dictionary searches counted against the free limit on one day.
 */
public class DictionaryPaywallTracker {

    @SerializedName("current_day")
    private final String currentDay;
    @SerializedName("current_time_millis")
    private final long currentTimeMillis;
    @SerializedName("count")
    private final int count;

    public DictionaryPaywallTracker(String currentDay, long currentTimeMillis, int count) {
        this.currentDay = currentDay;
        this.currentTimeMillis = currentTimeMillis;
        this.count = count;
    }

    public String getCurrentDay() {
        return currentDay;
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public int getCount() {
        return count;
    }
}
