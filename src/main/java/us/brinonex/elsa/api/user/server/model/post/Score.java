/*
 * Records one exercise result. The id and points are always set; streamId, onsExercise, nsExercise
 * and lengthExercise are set only by the six-argument constructor.
 */
package us.brinonex.elsa.api.user.server.model.post;

import java.util.List;

public class Score {

    private String streamId;
    private final int id;
    private Float onsExercise;
    private List<Float> nsExercise;
    private final int pointsExercise;
    private Integer lengthExercise;

    public Score(String streamId, int id, float onsExercise, List<Float> nsExercise, int pointsExercise, int lengthExercise) {
        this.streamId = streamId;
        this.id = id;
        this.onsExercise = onsExercise;
        this.nsExercise = nsExercise;
        this.pointsExercise = pointsExercise;
        this.lengthExercise = lengthExercise;
    }

    /**
     * Leaves streamId, onsExercise, nsExercise and lengthExercise null.
     */
    public Score(int id, int pointsExercise) {
        this.id = id;
        this.pointsExercise = pointsExercise;
    }

    public int getId() {
        return id;
    }

    /**
     * Unboxes to int, so it throws NullPointerException on a Score built with the two-argument
     * constructor; getOnsExercise does the same.
     */
    public int getLengthExercise() {
        return lengthExercise;
    }

    public List<Float> getNsExercise() {
        return nsExercise;
    }

    public float getOnsExercise() {
        return onsExercise;
    }

    public int getPointsExercise() {
        return pointsExercise;
    }

    public String getStreamId() {
        return streamId;
    }

}
