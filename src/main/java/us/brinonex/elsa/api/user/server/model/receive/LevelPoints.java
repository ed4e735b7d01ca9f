/*
 * The user's point total and level, read from total_points and level; both are ints, so a reply
 * missing either key yields 0 rather than null.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

public class LevelPoints {

    @SerializedName("total_points")
    private final int totalPoints;
    @SerializedName("level")
    private final int level;

    public LevelPoints(int totalPoints, int level) {
        this.totalPoints = totalPoints;
        this.level = level;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public int getLevel() {
        return level;
    }
}
