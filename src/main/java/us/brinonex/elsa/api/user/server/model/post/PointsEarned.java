/*
 * Wraps a points count written under the Gson key points; as a primitive int it is never null.
 */
package us.brinonex.elsa.api.user.server.model.post;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PointsEarned {

    @Expose
    @SerializedName("points")
    private final int points;

    public PointsEarned(int points) {
        this.points = points;
    }

    public int getPoints() {
        return points;
    }
}
