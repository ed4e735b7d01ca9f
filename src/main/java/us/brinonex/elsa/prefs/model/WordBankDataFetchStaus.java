package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import us.brinonex.elsa.learning.BucketID;

/**
 * Which word bank buckets have been fetched from the user server into the local store, by bucket
 * name.
 */
public class WordBankDataFetchStaus {

    @SerializedName("fetched_buckets")
    private final Map<String, Boolean> fetchedBuckets;

    private WordBankDataFetchStaus(boolean fetched) {
        this.fetchedBuckets = new HashMap<>();
        this.fetchedBuckets.put(BucketID.MASTERED.toString(), fetched);
        this.fetchedBuckets.put(BucketID.NEEDWORK.toString(), fetched);
    }

    /**
     * Nothing left to fetch: the local store already holds the user's words, as after a progress
     * reset or on an install that predates the server word bank.
     */
    public static WordBankDataFetchStaus getDefault() {
        return new WordBankDataFetchStaus(true);
    }

    /**
     * Every bucket still to be fetched, as after a fresh install or a change of user.
     */
    public static WordBankDataFetchStaus resetConstructor() {
        return new WordBankDataFetchStaus(false);
    }

    public boolean isFetched(BucketID bucketID) {
        Boolean fetched = bucketID != null && fetchedBuckets != null ? fetchedBuckets.get(bucketID.toString()) : null;
        return fetched != null && fetched;
    }

    public void setFetched(BucketID bucketID, boolean fetched) {
        if (bucketID != null && fetchedBuckets != null) {
            fetchedBuckets.put(bucketID.toString(), fetched);
        }
    }

    public boolean isFullyFetched() {
        return isFetched(BucketID.MASTERED) && isFetched(BucketID.NEEDWORK);
    }
}
