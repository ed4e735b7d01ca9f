package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * How often the store rating popup was shown and when it was shown last.
 */
public class StoreRatingPopupStatus {

    @SerializedName("shown_count")
    private final int shownCount;
    @SerializedName("last_shown_time_millis")
    private final long lastShownTimeMillis;

    public StoreRatingPopupStatus(int shownCount, long lastShownTimeMillis) {
        this.shownCount = shownCount;
        this.lastShownTimeMillis = lastShownTimeMillis;
    }

    public int getShownCount() {
        return shownCount;
    }

    public long getLastShownTimeMillis() {
        return lastShownTimeMillis;
    }
}
