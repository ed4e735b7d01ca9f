/*
 * One word bank bucket as read back from the server: its id from bucket_id and the exercises filed
 * in it. getExercises returns the held list itself, so changes made through it show up in this
 * object.
 */
package us.brinonex.elsa.api.user.server.model.receive.bucket;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BucketData {

    @SerializedName("bucket_id")
    private final String bucketId;
    @SerializedName("exercises")
    private final List<BucketExercise> exercises;

    public BucketData(String bucketId, List<BucketExercise> exercises) {
        this.bucketId = bucketId;
        this.exercises = exercises;
    }

    public String getBucketId() {
        return bucketId;
    }

    public List<BucketExercise> getExercises() {
        return exercises;
    }
}
