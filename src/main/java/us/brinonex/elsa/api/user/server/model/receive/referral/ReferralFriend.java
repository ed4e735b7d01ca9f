package us.brinonex.elsa.api.user.server.model.receive.referral;

import com.google.gson.annotations.SerializedName;

/**
 * A friend linked by referral. latest marks a friend who joined since the last fetch; referrer marks the user
 * who invited this user.
 */
public class ReferralFriend {

    @SerializedName("user_id")
    private final String userId;
    @SerializedName("user_name")
    private final String userName;
    @SerializedName("is_latest")
    private final boolean latest;
    @SerializedName("is_referrer")
    private final boolean referrer;

    public ReferralFriend(String userId, String userName, boolean latest, boolean referrer) {
        this.userId = userId;
        this.userName = userName;
        this.latest = latest;
        this.referrer = referrer;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isLatest() {
        return latest;
    }

    public boolean isReferrer() {
        return referrer;
    }
}
