package us.brinonex.elsa.api.user.server.model.receive.bucket;

import com.google.gson.annotations.SerializedName;

/**
 * The first and the latest scored attempt of a word bank exercise.
 */
public class BucketScores {

    @SerializedName("first")
    private final BucketScore first;
    @SerializedName("last")
    private final BucketScore last;

    public BucketScores(BucketScore first, BucketScore last) {
        this.first = first;
        this.last = last;
    }

    public BucketScore getFirst() {
        return first;
    }

    public BucketScore getLast() {
        return last;
    }
}
