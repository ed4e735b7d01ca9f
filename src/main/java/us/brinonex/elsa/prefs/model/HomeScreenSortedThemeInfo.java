package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * A theme in the order the home screen sorted it, with the score it was sorted by.
 */
public class HomeScreenSortedThemeInfo {

    @SerializedName("theme_id")
    private final String themeId;
    @SerializedName("score")
    private final int score;

    public HomeScreenSortedThemeInfo(String themeId, int score) {
        this.themeId = themeId;
        this.score = score;
    }

    public String getThemeId() {
        return themeId;
    }

    public int getScore() {
        return score;
    }
}
