/*
 * Summary of the user's referral standing as Gson reads it: invite counts, the friends linked by
 * referral, lessons unlocked through referrals, a highlight flag and credit totals. All values are
 * final and come straight from the reply; none is derived here, so the counts need not match the
 * sizes of the lists.
 */
package us.brinonex.elsa.api.user.server.model.receive.referral;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ReferralInfo {

    /**
     * Counts are ints and read 0 when absent; numOfNewFriends is sent by the server and is not
     * counted from the latest flags in referralFriends.
     */
    @SerializedName("num_of_invites_send")
    private final int numOfInvitesSend;
    @SerializedName("num_of_friends_accepted")
    private final int numOfFriendsAccepted;
    @SerializedName("num_of_new_friends")
    private final int numOfNewFriends;
    @SerializedName("referral_friends")
    private final List<ReferralFriend> referralFriends;
    /**
     * lessons holds ReferralUnlockedLesson entries; both lists are null, not empty, when their
     * keys are absent.
     */
    @SerializedName("lessons")
    private final List<ReferralUnlockedLesson> lessons;
    @SerializedName("highlight_referrals")
    private final boolean highlightReferrals;
    @SerializedName("latest_lesson_rewarded")
    private final int latestLessonRewarded;
    @SerializedName("credits_won")
    private final int creditsWon;
    @SerializedName("credits_left")
    private final int creditsLeft;

    public ReferralInfo(int numOfInvitesSend, int numOfFriendsAccepted, int numOfNewFriends,
                        List<ReferralFriend> referralFriends, List<ReferralUnlockedLesson> lessons,
                        boolean highlightReferrals, int latestLessonRewarded, int creditsWon,
                        int creditsLeft) {
        this.numOfInvitesSend = numOfInvitesSend;
        this.numOfFriendsAccepted = numOfFriendsAccepted;
        this.numOfNewFriends = numOfNewFriends;
        this.referralFriends = referralFriends;
        this.lessons = lessons;
        this.highlightReferrals = highlightReferrals;
        this.latestLessonRewarded = latestLessonRewarded;
        this.creditsWon = creditsWon;
        this.creditsLeft = creditsLeft;
    }

    public int getNumOfInvitesSend() {
        return numOfInvitesSend;
    }

    public int getNumOfFriendsAccepted() {
        return numOfFriendsAccepted;
    }

    public int getNumOfNewFriends() {
        return numOfNewFriends;
    }

    public List<ReferralFriend> getReferralFriends() {
        return referralFriends;
    }

    public List<ReferralUnlockedLesson> getLessons() {
        return lessons;
    }

    /**
     * This getter has no get or is prefix: it is highlightReferrals(), not isHighlightReferrals().
     */
    public boolean highlightReferrals() {
        return highlightReferrals;
    }

    public int getLatestLessonRewarded() {
        return latestLessonRewarded;
    }

    public int getCreditsWon() {
        return creditsWon;
    }

    public int getCreditsLeft() {
        return creditsLeft;
    }
}
