package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to account registration. referredBy is the id of the user whose referral link was used, and reward
 * the referral reward granted, both empty when there was no referral.
 */
public class AccountRegResult {

    @SerializedName("user_id")
    private final String userId;
    @SerializedName("referred_by")
    private final String referredBy;
    @SerializedName("reward")
    private final String reward;

    public AccountRegResult(String userId, String referredBy, String reward) {
        this.userId = userId;
        this.referredBy = referredBy;
        this.reward = reward;
    }

    public String getUserId() {
        return userId;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public String getReward() {
        return reward;
    }
}
