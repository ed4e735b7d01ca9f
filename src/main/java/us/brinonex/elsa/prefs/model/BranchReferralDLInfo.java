/*
 * Holds a referral deep-link record with Gson names for JSON mapping. It carries the link and its
 * id, the referring user's name and id, reward texts, the reward, the sharing channel, and two
 * flags. One flag marks that the referral was activated, the other that this activation was shown
 * to the user. Every field except the reward and the two flags is final; those three can change
 * through setters after the record is built.
 */
package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.utils.StringUtils;

public class BranchReferralDLInfo {
    @SerializedName("referral_link")
    private final String referralLink;
    @SerializedName("referral_id")
    private final String referralId;
    @SerializedName("user_name")
    private final String userName;
    @SerializedName("user_id")
    private final String userId;
    @SerializedName("sender_reward_text")
    private final String senderRewardText;
    @SerializedName("receiver_reward_text")
    private final String receiverRewardText;
    /**
     * Unlike the other strings this one is not final, so setReward can replace it later.
     */
    @SerializedName("reward")
    private String reward;
    //channel through which referral link shared
    @SerializedName("channel")
    private final String channel;
    //flag to indicate that a referral has been activated
    @SerializedName("is_referral_activated")
    private boolean referralActivated;
    //flag to indicate that referral activated info has been shown to the user
    @SerializedName("referral_activated_info_shown")
    private boolean referralActivatedInfoShown;

    /**
     * Builds a record with both flags false, as for a link that has just arrived.
     */
    public BranchReferralDLInfo(String referralLink, String referralId, String userName, String userId,
                                String senderRewardText, String receiverRewardText, String reward, String channel) {
        this(referralLink, referralId, userName, userId, senderRewardText, receiverRewardText, reward, channel, false, false);
    }

    /**
     * Sets every field, including both flags, so a stored record can be rebuilt in its exact
     * state.
     */
    public BranchReferralDLInfo(String referralLink, String referralId, String userName, String userId,
                                String senderRewardText, String receiverRewardText, String reward, String channel, boolean isReferralActivated,
                                boolean isReferralActivatedInfoShown) {
        this.referralLink = referralLink;
        this.referralId = referralId;
        this.userName = userName;
        this.userId = userId;
        this.senderRewardText = senderRewardText;
        this.receiverRewardText = receiverRewardText;
        this.reward = reward;
        this.channel = channel;
        this.referralActivated = isReferralActivated;
        this.referralActivatedInfoShown = isReferralActivatedInfoShown;
    }

    /**
     * All strings empty and both flags off; isReferralAvailable reports false for this record
     * because its referral id is empty.
     */
    public static BranchReferralDLInfo getDefault() {
        return new BranchReferralDLInfo("", "", "", "", "", "", "", "", false, false);
    }

    public String getChannel() {
        return channel;
    }

    public String getReceiverRewardText() {
        return receiverRewardText;
    }

    public String getReferralId() {
        return referralId;
    }

    public String getReferralLink() {
        return referralLink;
    }

    public String getReward() {
        return reward;
    }

    public String getSenderRewardText() {
        return senderRewardText;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isReferralActivated() {
        return referralActivated;
    }

    public boolean isReferralActivatedInfoShown() {
        return referralActivatedInfoShown;
    }

    /**
     * Availability depends only on the referral id being non-null and non-empty; the link and the
     * other fields are not checked.
     */
    public boolean isReferralAvailable() {
        return !StringUtils.isNullOrEmpty(referralId);
    }

    public void setReferralActivated(boolean referralActivated) {
        this.referralActivated = referralActivated;
    }

    public void setReferralActivatedInfoShown(boolean referralActivatedInfoShown) {
        this.referralActivatedInfoShown = referralActivatedInfoShown;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }
}
