/*
 * Reply holding the user's referral link, read from key referral_url and kept as a plain string.
 */
package us.brinonex.elsa.api.user.server.model.receive.bucket;

import com.google.gson.annotations.SerializedName;

public class InviteFriendRefLink {

    @SerializedName("referral_url")
    private final String referralURL;

    public InviteFriendRefLink(String referralURL) {
        this.referralURL = referralURL;
    }

    public String getReferralURL() {
        return referralURL;
    }
}
