/*
 * One membership as Gson reads it: its name, the days left, and its start and end.
 */
package us.brinonex.elsa.api.user.server.model.receive.purchase;

import com.google.gson.annotations.SerializedName;

/**
 * One membership the user holds; createdAt and expireAt are the server's date strings.
 */
public class Subscription {

    @SerializedName("subscription")
    private final String subscription;
    /**
     * daysToEnd is a count the server sends, not computed from expireAt here; as an int it reads 0
     * when absent, the same value a reply with zero days left gives.
     */
    @SerializedName("days_to_end")
    private final int daysToEnd;
    @SerializedName("created_at")
    private final String createdAt;
    /**
     * expireAt is not parsed, so comparing it with the current time needs the caller to parse the
     * server's format.
     */
    @SerializedName("expire_at")
    private final String expireAt;

    public Subscription(String subscription, int daysToEnd, String createdAt, String expireAt) {
        this.subscription = subscription;
        this.daysToEnd = daysToEnd;
        this.createdAt = createdAt;
        this.expireAt = expireAt;
    }

    public String getSubscription() {
        return subscription;
    }

    public int getDaysToEnd() {
        return daysToEnd;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getExpireAt() {
        return expireAt;
    }
}
