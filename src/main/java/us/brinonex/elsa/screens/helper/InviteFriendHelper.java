/*
 * Builds invite-a-friend and referral state from three remote config JSON strings, picks copy in
 * the user's language from them, and combines that with stored preferences and server referral
 * info to decide when to show reward popups. The constructor parses the models in a fixed order,
 * because paywall content is chosen from the lesson list model and referral content from the
 * referral model. fetchReferralInfo pulls referral info from the user server, and saveReferralInfo
 * merges it with the stored copy, updates the per-friend acceptance list and persists both.
 * showFriendsReferralActivated and fetchAndCheckForCreditReferrals then read that stored state to
 * raise either the accepted popup or the credit popup, with referralPopupShowing shared between
 * them and cleared by the dialogs' dismiss listeners. canShowInviteFriendPopup separately
 * schedules a recurring invite popup from a stored status holding a first day, a last checked day
 * and a day-0 flag.
 */
package us.brinonex.elsa.screens.helper;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;

import us.brinonex.elsa.R;
import us.brinonex.elsa.analytics.AnalyticsEvent;
import us.brinonex.elsa.analytics.AnalyticsTracker;
import us.brinonex.elsa.api.user.server.client.UserServerClientConfig;
import us.brinonex.elsa.api.user.server.model.receive.AccountRegResult;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralFriend;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralInfo;
import us.brinonex.elsa.api.user.server.model.receive.referral.ReferralUnlockedLesson;
import us.brinonex.elsa.config.AppConfig;
import us.brinonex.elsa.config.AppEnvMode;
import us.brinonex.elsa.content.holder.ContentHolder;
import us.brinonex.elsa.content.holder.LocalLesson;
import us.brinonex.elsa.firebase.model.InviteFriendContent;
import us.brinonex.elsa.firebase.model.InviteFriendLessonListModel;
import us.brinonex.elsa.firebase.model.InviteFriendModel;
import us.brinonex.elsa.firebase.model.InviteFriendPaywallContent;
import us.brinonex.elsa.firebase.model.InviteFriendReferralModel;
import us.brinonex.elsa.firebase.model.ReferralContent;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.BranchReferralDLInfo;
import us.brinonex.elsa.prefs.model.InviteFriendReferralStatus;
import us.brinonex.elsa.prefs.model.ReferredUserAcceptanceStatus;
import us.brinonex.elsa.retrofit.CustomCallback;
import us.brinonex.elsa.screens.base.ScreenBase;
import us.brinonex.elsa.screens.home.InviteAFriendScreen;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.screens.utils.ScreenTransitionUtils;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.user.UserProfile;
import us.brinonex.elsa.utils.AlertUtils;
import us.brinonex.elsa.utils.CustomProgressDialog;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Remote config is read only at construction, so the parsed models stay fixed for the life of an
 * instance. Only referralInfo, inviteFriendContent, preference and the two boolean flags change
 * afterwards.
 */
public class InviteFriendHelper {
    //Referral fetch listener.
    interface ReferralFetchListener {
        /**
         * Runs after any server response, successful or not, once a successful body has been
         * passed to onReferralInfoReceived.
         */
        void onFinish();
        /**
         * Runs when the request itself fails; nothing is saved in that case.
         */
        void onFailure();
    }

    private final ScreenBase screen;
    /**
     * Not final because hasPendingReward replaces it with the preference held in GlobalContext.
     */
    private Preference preference;
    private final InviteFriendModel inviteFriendModel;
    private InviteFriendContent inviteFriendContent;
    private final InviteFriendReferralModel referralModel;
    private final InviteFriendLessonListModel lessonListModel;
    private final InviteFriendPaywallContent paywallContent;
    private final String displayLanguage;
    /**
     * Cached copy that loadReferralInfo fills lazily from preference; saveReferralInfo,
     * hasPendingReward and showReferralAcceptedPopup overwrite it.
     */
    private ReferralInfo referralInfo;
    private ReferralContent referralContent = null;
    /**
     * True while a request is pending; it only blocks calls that pass no listener.
     */
    private boolean fetchInProgress;
    //Used to know when the referral popup is showing.
    private boolean referralPopupShowing;

    public InviteFriendHelper(ScreenBase screen, Preference preference) {
        this.screen = screen;
        this.preference = preference;
        // This value is only used by selectPaywallContent; selectContent and selectReferralContent
        // query the screen's locale themselves.
        this.displayLanguage = LocaleHelper.getSelectedDisplayLanguageCode(screen);

        //Parse different types of models.
        inviteFriendModel = getInviteFriendModel();
        inviteFriendContent = selectContent(inviteFriendModel);
        // Must run before selectPaywallContent, which reads the lessonListModel field and would
        // otherwise always return null.
        lessonListModel = parseLessonListModel();
        paywallContent = selectPaywallContent();
        referralModel = parseReferralModel();
        fetchInProgress = false;
        referralPopupShowing = false;

        //Select content for referral.
        if (referralModel != null && referralModel.getContent() != null) {
            // referralContent stays null when the referral JSON is missing, malformed or has no
            // content list.
            referralContent = selectReferralContent();
        }

        //Set the A/B test user properties.
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            // Records the raw JSON strings, which are empty when the remote config object is
            // missing.
            analyticsTracker.setUserProperty("abtest flag_rocket", getKey());
            analyticsTracker.setUserProperty("abtest flag_invitefriend_lessonlist_v1", getLessonListJson());
        }
    }

    /**
     * Same steps as the other constructor, except that the language used for paywall content comes
     * from the caller instead of the screen.
     */
    public InviteFriendHelper(ScreenBase screen, Preference preference, String displayLanguage) {
        this.screen = screen;
        this.preference = preference;
        this.displayLanguage = displayLanguage;

        //Parse different types of models.
        inviteFriendModel = getInviteFriendModel();
        inviteFriendContent = selectContent(inviteFriendModel);
        lessonListModel = parseLessonListModel();
        paywallContent = selectPaywallContent();
        referralModel = parseReferralModel();
        fetchInProgress = false;
        referralPopupShowing = false;

        //Select content for referral.
        if (referralModel != null && referralModel.getContent() != null) {
            referralContent = selectReferralContent();
        }

        //Set the A/B test user properties.
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            analyticsTracker.setUserProperty("abtest flag_rocket", getKey());
            analyticsTracker.setUserProperty("abtest flag_invitefriend_lessonlist_v1", getLessonListJson());
        }
    }

    /*******************************************************
     *********** Models to help for Invite Friend **********
     *******************************************************/

    void saveReferralInfo(ReferralInfo referralInfo, boolean enabled) {
        //If paywall and referrals is disabled then do nothing.
        if (!enabled || preference == null || referralInfo == null) {
            return;
        }

        // The stored info must be read before updateReferralInfo overwrites it, because the new
        // lesson count may come from the difference between the two.
        ReferralInfo oldInfo = preference.getReferralInfo();
        // Example: the server sends 4 valid lessons, none flagged latest, and 2 were stored, so
        // latestRewarded is 2 and the highlight flag below becomes true.
        int latestRewarded = countLatestLessons(oldInfo, referralInfo);

        //Update Acceptance status for all the friends.
        updateAcceptanceStatus(referralInfo);

        //Override current information for the friends in case there was an update.
        ReferralInfo newInfo = new ReferralInfo(referralInfo.getNumOfInvitesSend(),
                referralInfo.getNumOfFriendsAccepted(),
                referralInfo.getNumOfNewFriends(),
                referralInfo.getReferralFriends(),
                referralInfo.getLessons(),
                latestRewarded > 0,
                latestRewarded,
                referralInfo.getCreditsWon(),
                referralInfo.getCreditsLeft());

        // The highlight flag is true exactly when at least one new lesson was counted, and
        // highlightReferral reads it to decide whether to show the accepted popup.
        this.referralInfo = newInfo;
        preference.updateReferralInfo(this.referralInfo);

        //Track number of friends referred and number of credits earned.
        trackReferralCounts(newInfo.getNumOfFriendsAccepted(), newInfo.getCreditsWon());
    }

    private void onReferralInfoReceived(ReferralInfo referralInfo) {
        // Saving is enabled when either the generic invite model or both lesson list and paywall
        // content are present.
        saveReferralInfo(referralInfo, isGenericModelEnabled() || isReferralEnabled());
    }

    private void updateAcceptanceStatus(ReferralInfo referralInfo) {
        // Acceptance tracking only runs when the lesson list model was parsed.
        if (referralInfo == null || lessonListModel == null) {
            return;
        }

        //Get the stored friends acceptance info and if its empty or null just create a new one.
        List<ReferredUserAcceptanceStatus> acceptanceStatuses = preference.getReferralAcceptanceStatus();

        // A fresh list replaces a missing or empty one so that entries can be appended below.
        if (ListUtils.isNullOrEmpty(acceptanceStatuses)) {
            acceptanceStatuses = new ArrayList<>();
        }

        //Add the latest referred friends that are not in the list yet.
        List<ReferralFriend> friends = referralInfo.getReferralFriends();
        // The friend list from the server is iterated directly, so it must not be null here.
        for (ReferralFriend friend : friends) {
            //If friend has non-empty name
            //If friend is marked as the latest
            //If friend is not the referrer for the current user and friend does not exist in the preference and had a user id then add to list.
            if (!StringUtils.isNullOrEmpty(friend.getUserName()) && friend.isLatest() && !friend.isReferrer()
                    && canAddAcceptanceStatus(acceptanceStatuses, friend.getUserId())) {
                // New entries start with shown set to false, which is what hasUnshownUser and
                // getFirstUnshownUserId look for.
                acceptanceStatuses.add(new ReferredUserAcceptanceStatus(friend.getUserId(), false));
            }
        }

        //Keep only the five most recent entries.
        if (acceptanceStatuses.size() > 5) {
            while (acceptanceStatuses.size() > 5) {
                acceptanceStatuses.remove(0);
            }
        }

        preference.setReferredUserAcceptanceStatus(acceptanceStatuses);
    }

    /**
     * Returns false for an empty id or one already stored. The match here is case-sensitive, while
     * markUserAccepted compares ids ignoring case.
     */
    private boolean canAddAcceptanceStatus(List<ReferredUserAcceptanceStatus> acceptanceStatuses, String id) {
        if (StringUtils.isNullOrEmpty(id)) {
            //No id to track.
            return false;
        }

        for (ReferredUserAcceptanceStatus status : acceptanceStatuses) {
            //Already in the list.
            if (status.getUserId().equals(id)) {
                return false;
            }
        }

        //Not in the list.
        return true;
    }
    
    /**
     * Only entries with a non-zero module id and a non-zero lesson id are counted on either side.
     * Example: the old list has 2 valid entries and the new list has 3 valid entries plus one with
     * lesson id 0, so the result is 1.
     */
    private int countNewLessons(List<ReferralUnlockedLesson> oldLessons, List<ReferralUnlockedLesson> lessons) {
        //Get full lesson count of oldLessons.
        int oldLessonCount = 0;

        if (oldLessons != null) {
            for (ReferralUnlockedLesson oldLesson : oldLessons) {
                if (oldLesson.getModuleId() != 0 && oldLesson.getLessonId() != 0) {
                    oldLessonCount = oldLessonCount + 1;
                }
            }
        }

        //Get full lesson count of newLessons.
        int newLessonCount = 0;

        if (lessons != null) {
            for (ReferralUnlockedLesson newLesson : lessons) {
                if (newLesson.getModuleId() != 0 && newLesson.getLessonId() != 0) {
                    newLessonCount = newLessonCount + 1;
                }
            }
        }

        // An empty old list returns the whole new count, and an empty new list returns 0
        // regardless of the old count.
        if (ListUtils.isNullOrEmpty(oldLessons) && !ListUtils.isNullOrEmpty(lessons)) {
            //No lessons were stored before.
            return newLessonCount;
        } else if (ListUtils.isNullOrEmpty(lessons)) {
            return 0;
        }

        // This difference can be negative when the server list shrinks; saveReferralInfo treats
        // any value of 0 or less as no new lessons.
        return newLessonCount - oldLessonCount;
    }

    /**
     * Lessons flagged latest by the server take priority. The count falls back to the difference
     * from the stored lessons only when none are flagged and the stored list is non-empty, so a
     * first fetch with no flags yields 0.
     */
    private int countLatestLessons(ReferralInfo oldReferralInfo, ReferralInfo newReferralInfo) {
        //Find if user got rewarded again.
        List<ReferralUnlockedLesson> referralUnlockedLessons = newReferralInfo != null ? newReferralInfo.getLessons() : new ArrayList<>();

        //Get latest lessons count.
        int latestLessons = 0;

        //Get latest lessons count based on latest param.
        if (!ListUtils.isNullOrEmpty(referralUnlockedLessons)) {
            for (ReferralUnlockedLesson referralUnlockedLesson : referralUnlockedLessons) {
                // Null entries and entries with a zero module or lesson id are not counted, even
                // when they are flagged latest.
                if (referralUnlockedLesson != null && referralUnlockedLesson.isLatest() && referralUnlockedLesson.getModuleId() != 0 && referralUnlockedLesson.getLessonId() != 0) {
                    latestLessons = latestLessons + 1;
                }
            }
        }

        //Otherwise get latest lesson count based on difference from the stored lessons.
        if (latestLessons == 0 && oldReferralInfo != null && !ListUtils.isNullOrEmpty(oldReferralInfo.getLessons())) {
            latestLessons = countNewLessons(oldReferralInfo.getLessons(), referralUnlockedLessons);
        }

        return latestLessons;
    }

    /**
     * Answers whether the credit popup should be shown: referral must be enabled, at least one
     * accepted friend must be unshown, and in non-voucher mode some credits must be left.
     */
    private boolean hasPendingReward() {
        //If referral and paywall is disabled then do not proceed since referral data will be empty.
        preference = GlobalContext.get(GlobalContext.PREFS);
        // isReferralEnabled requires lessonListModel to be non-null, so the later isVoucher call
        // cannot reach a null model.
        if (!isReferralEnabled() ||  preference == null || preference.getReferralInfo() == null) {
            return false;
        }

        //Load updated referral info
        referralInfo = preference.getReferralInfo();

        //Only proceed if some accepted friend has not been shown yet.
        List<ReferredUserAcceptanceStatus> acceptanceStatuses = preference.getReferralAcceptanceStatus();
        if (!hasUnshownUser(acceptanceStatuses)) {
            //No unshown user found.
            return false;
        }

        //Check for rewards if paywall is a lesson (!isVoucher) or pro time (number of credits > 0).
        if (!lessonListModel.isVoucher() && (loadReferralInfo() == null || loadReferralInfo().getCreditsLeft() <= 0)) {
            //No credits left to claim.
            return false;
        }

        return true;
    }

    //Check if any user in the acceptance status list has not been shown yet.
    private boolean hasUnshownUser(List<ReferredUserAcceptanceStatus> acceptanceStatuses) {
        if (ListUtils.isNullOrEmpty(acceptanceStatuses)) {
            return false;
        }

        for (ReferredUserAcceptanceStatus status : acceptanceStatuses) {
            //Unshown friend found.
            if (!status.isShown()) {
                return true;
            }
        }

        //All friends have been shown.
        return false;
    }

    /**
     * Returns true at the first non-null lesson that is either absent from the content holder or
     * not unlocked. Null entries are skipped, and the result is false when there is no content
     * holder or no lessons.
     */
    private boolean hasLockedLesson(List<ReferralUnlockedLesson> lessons) {
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
        if (!ListUtils.isNullOrEmpty(lessons) && contentHolder != null) {
            for (ReferralUnlockedLesson lesson : lessons) {
                if (lesson != null) {
                    LocalLesson localLesson = contentHolder.getLessonFromUniqueId(lesson.getModuleId(), lesson.getLessonId());
                    if (localLesson != null && localLesson.isUnlocked()) {
                        continue;
                    }
                    //Lesson is missing or still locked.
                    return true;
                }
            }
        }

        return false;
    }

    private void showReferralAcceptedPopup() {
        if (loadReferralInfo() == null) {
            return;
        }

        // A stored activation that has not yet been shown selects the signup variant. Its shown
        // flag is persisted at once, so that variant appears only once.
        BranchReferralDLInfo branchReferralDLInfo = preference != null ? preference.getBranchReferralInfo() : null;

        //Newly activated referral.
        boolean showFreeLessons = false;
        if (branchReferralDLInfo != null && branchReferralDLInfo.isReferralActivated() && !branchReferralDLInfo.isReferralActivatedInfoShown()) {
            showFreeLessons = true;
            branchReferralDLInfo.setReferralActivatedInfoShown(true);
            preference.updateBranchReferralInfo(branchReferralDLInfo);
        }

        // Set before the Pro early return below, which resets it because no dialog is shown in
        // that case.
        referralPopupShowing = true;
        final Dialog dialog = new Dialog(screen, R.style.Password_Dialog_No_Border);
        View dialogView = View.inflate(screen, R.layout.referral_accepted_popup, null);
        TextView titleTV = (TextView) dialogView.findViewById(R.id.referral_accepted_title);
        // The only caller reaches this after highlightReferral, which requires getContent() to be
        // non-null; that also fills inviteFriendContent and means inviteFriendModel is non-null.
        titleTV.setText(!StringUtils.isNullOrEmpty(inviteFriendContent.getPopupTitleText()) ? inviteFriendContent.getPopupTitleText() : "Congratulations!");

        //Number of lessons rewarded.
        int lessonCount = inviteFriendModel.getRewardLessonCount();

        boolean isElsaPro = SubscriptionUtils.isElsaPro();
        String text = null;
        // Clears the acceptance list, so hasUnshownUser finds no pending credit popup for these
        // friends afterwards.
        preference.setReferredUserAcceptanceStatus(new ArrayList<>());

        String userName = getReferredFriendName();

        // For a Pro user who has just been activated, no popup is shown and the referral info
        // below is not rewritten.
        if (isElsaPro) {
            if (showFreeLessons) {
                referralPopupShowing = false;
                return;
            }

            //Set PRO Content.
            text = inviteFriendContent.getPopupMessageProText();
            if (StringUtils.isNullOrEmpty(text)) {
                text = "Your friend accepted your invite. Thanks to you - he will get <lesson_count> additional lessons for free!";
            }
        } else if (showFreeLessons) {
            //Set FREE/SIGNUP Content.
            text = inviteFriendContent.getPopupMessageSignupText();
            if (StringUtils.isNullOrEmpty(text)) {
                text = "Thanks for accepting invite. You will get <lesson_count> additional lessons for free!";
            }
        } else {
            //Set FREE Content.
            lessonCount = referralInfo.getLatestLessonRewarded();
            text = inviteFriendContent.getPopupMessageFreeText();
            if (StringUtils.isNullOrEmpty(text)) {
                text = "Your friend accepted your invite. You will get <lesson_count> additional lessons for free!";
            }
        }

        //Fallback - Lesson count if not coming from model.
        if (lessonCount <= 0) {
            lessonCount = 3;
        }

        // The friend name is empty when findDisplayFriend finds no named friend.
        if (text.contains("<friend_name>")) {
            text = text.replace("<friend_name>", userName);
        }

        if (text.contains("<lesson_count>")) {
            text = text.replace("<lesson_count>", String.valueOf(lessonCount));
        }

        TextView message = (TextView)dialogView.findViewById(R.id.referral_accepted_message);
        message.setText(text);

        TextView button = (TextView)dialogView.findViewById(R.id.referral_accepted_ok_button);
        // The button text is chosen by subscription status and falls back to the OK string when it
        // is empty.
        String buttonText = isElsaPro ? inviteFriendContent.getPopupButtonProText() : inviteFriendContent.getPopupButtonFreeText();
        if (StringUtils.isNullOrEmpty(buttonText)) {
            buttonText = screen.getString(R.string.ok);
        }
        button.setText(buttonText);
        button.setOnClickListener(new InviteDialogClickListener(this, dialog));
        dialog.setContentView(dialogView);
        // Dismissal has to come from the button or the back key, because tapping outside does
        // nothing.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new InviteDismissListener(this));

        //Show dialog
        dialog.show();
        // Tracked before the highlight is cleared, so the "New Lessons Earned" value still holds
        // the count that was just shown.
        trackPopupShown("free_lessons");

        //Clear the highlight and store the referral info.
        referralInfo = new ReferralInfo(referralInfo.getNumOfInvitesSend(),
                referralInfo.getNumOfFriendsAccepted(),
                referralInfo.getNumOfNewFriends(),
                referralInfo.getReferralFriends(),
                referralInfo.getLessons(),
                false,
                0,
                referralInfo.getCreditsWon(),
                referralInfo.getCreditsLeft());

        // Persisting highlight false and a latest count of 0 makes highlightReferral return false,
        // so this popup does not repeat for the same reward.
        if (preference != null) {
            preference.updateReferralInfo(referralInfo);
        }
    }

    // ============================= Dialog listener =============================

    public void onPopupDismissed(DialogInterface dialog) {
        // Clearing the flag lets showFriendsReferralActivated raise another popup.
        referralPopupShowing = false;
    }

    public void onReferralPopupCancel(Dialog dialog, View view) {
        // Dialog.cancel also dismisses the dialog, so any dismiss listener runs before navigation
        // starts.
        dialog.cancel();
        openUpgradeOrInviteScreen();
    }

    //Unlock and navigate to invite a friend screen.
    private void openUpgradeOrInviteScreen() {
        // Pro users and users with no referral info stay on the current screen.
        if (!SubscriptionUtils.isElsaPro()) {
            ReferralInfo referralInfo = loadReferralInfo();
            if (referralInfo != null) {
                // When any rewarded lesson is still locked or missing, content is upgraded before
                // the invite screen opens.
                if (hasLockedLesson(referralInfo.getLessons())) {
                    //Upgrade contents and navigate to invite a friend screen.
                    ScreenTransitionUtils.upgradeContentsAndMoveToInviteFriendScreen(screen);
                } else {
                    //Navigate to invite a friend screen.
                    screen.startActivity(new Intent(screen, InviteAFriendScreen.class));
                }
            }
        }
    }

    /**
     * Paid users only close the popup. Free users either send the voucher email or jump to the
     * next claimable lesson, if there is one.
     */
    public void onClaimClicked(boolean isFreeUser, Dialog referralPopup, View view) {
        if (isFreeUser) {
            if (lessonListModel.isVoucher()) {
                //User clicked on claim voucher button.
                AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
                if (analyticsTracker != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("Reward", "Pro Time Email Send");
                    analyticsTracker.recordEventWithParams(AnalyticsEvent.CLAIM_REWARD, params);
                }

                //Send Email for Invite Friends rewards.
                sendReferralEmail(paywallContent.getEmailSubject(), paywallContent.getEmailBody());
            } else {
                ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);
                if (contentHolder != null) {
                    ContentHolder.LessonModuleMap claimableLessonModuleMap = contentHolder.getNextClaimableLessonModuleMap();
                    if (claimableLessonModuleMap != null) {
                        ScreenTransitionUtils.moveToLessonListToClaimSubmodule(screen,
                                claimableLessonModuleMap.getLocalLesson(), claimableLessonModuleMap.getModule());
                    }
                }
            }
        }

        // The popup is cancelled on every path, after any navigation has been started.
        referralPopup.cancel();
    }

    // ============================= Helper Methods =============================

    //Send email for Free Invite Friends Vouchers.
    private void sendReferralEmail(String subject, String body) {
        // The user id is empty when there are no prefs or no profile, and the id line is then left
        // out of the body.
        UserProfile userProfile = GlobalContext.get(GlobalContext.PREFS) !=  null ? GlobalContext.get(GlobalContext.PREFS).getUserProfile()  : null;
        String userId = userProfile != null ? userProfile.getUserId() : "";
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("Hi Acme Team,").append("\n\n");

        if (!StringUtils.isNullOrEmpty(userId))
            strBuilder.append("My User ID: ").append(userId).append("\n\n");

        // Default body text is used when the remote config body is empty.
        body = StringUtils.isNullOrEmpty(body) ? "Please give me 7 Days FREE Acme PRO access!" : body;
        strBuilder.append(body).append("\n\n").append("Thank you!");
        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle email.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"info@acme.example"});

        if (StringUtils.isNullOrEmpty(subject)) {
            subject = "7 Days of Acme PRO";
        }

        // Builds outside PROD mark the subject so that test requests can be told apart.
        if (AppConfig.APP_ENV_MODE != AppEnvMode.PROD) {
            subject = subject + " [Dev Testing]";
        }

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, strBuilder.toString());

        try {
            // Without any email app the chooser launch throws, and a toast is shown instead.
            screen.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            AlertUtils.showToast("There are no email clients installed.");
        }
    }

    //Load Invite friend content based on json.
    private InviteFriendContent selectContent(InviteFriendModel model) {
        //If no model then return null.
        if (model == null) {
            return null;
        }

        // Returns the first entry whose language matches the display language. Otherwise it
        // returns the last entry in the default language, or null; entries with a blank language
        // are ignored.
        String currentDisplayLanguage = LocaleHelper.getSelectedDisplayLanguageCode(screen);
        String defaultLanguage = Language.getDefaultLanguage().getLanguageCode();
        InviteFriendContent fallbackContent = null;

        //If contents not null or empty.
        if (!ListUtils.isNullOrEmpty(model.getContents())) {
            //Get the content that matches current Display Language.
            for (InviteFriendContent content : model.getContents()) {
                String lang = content.getLang();
                if (!StringUtils.isNullOrEmpty(lang)) {
                    if (lang.equalsIgnoreCase(currentDisplayLanguage)) {
                        return content;
                    } else if (lang.equalsIgnoreCase(defaultLanguage)) {
                        fallbackContent = content;
                    }
                }
            }
        }

        return fallbackContent;
    }

    public InviteFriendContent getContent() {
        // Retries selection while the content is null. The model is final, so a retry only gives a
        // different result if the screen's language has changed.
        if (inviteFriendContent == null) {
            inviteFriendContent = selectContent(inviteFriendModel);
        }

        return inviteFriendContent;
    }

    //Select paywall content for locked lesson.
    private InviteFriendPaywallContent selectPaywallContent() {
        // Uses the same rule as selectContent, but matches against the displayLanguage field fixed
        // at construction.
        if (lessonListModel == null) {
            return null;
        }

        String defaultLanguage = Language.getDefaultLanguage().getLanguageCode();
        InviteFriendPaywallContent fallbackPaywallContent = null;

        //If contents not null or empty.
        if (!ListUtils.isNullOrEmpty(lessonListModel.getContents())) {
            //Get the content that matches current Display Language.
            for (InviteFriendPaywallContent content : lessonListModel.getContents()) {
                String lang = content.getLanguage();
                if (!StringUtils.isNullOrEmpty(lang)) {
                    if (lang.equalsIgnoreCase(displayLanguage)) {
                        return content;
                    } else if (lang.equalsIgnoreCase(defaultLanguage)) {
                        fallbackPaywallContent = content;
                    }
                }
            }
        }

        return fallbackPaywallContent;
    }

    private InviteFriendReferralModel parseReferralModel() {
        //If Referral model does not exist then do nothing.
        String jsonRemoteConfig = getInviteFriendReferralJson();
        // An empty or malformed JSON string yields null, which turns off every feature gated on
        // this model.
        if (StringUtils.isNullOrEmpty(jsonRemoteConfig)) {
            return null;
        }

        try {
            // JsonSyntaxException is caught; other exceptions from parsing pass to the caller.
            return (InviteFriendReferralModel) GsonFactory.fromJson(jsonRemoteConfig, InviteFriendReferralModel.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    private InviteFriendModel getInviteFriendModel() {
        // getKey returns the JSON stored under the invite_friend key.
        String jsonRemoteConfig = getKey();
        if (StringUtils.isNullOrEmpty(jsonRemoteConfig)) {
            return null;
        }

        try {
            return (InviteFriendModel) GsonFactory.fromJson(jsonRemoteConfig, InviteFriendModel.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    private InviteFriendLessonListModel parseLessonListModel() {
        //If lesson list model does not exist then do nothing.
        String jsonRemoteConfig = getLessonListJson();
        if (StringUtils.isNullOrEmpty(jsonRemoteConfig)) {
            return null;
        }

        try {
            return (InviteFriendLessonListModel) GsonFactory.fromJson(jsonRemoteConfig, InviteFriendLessonListModel.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    //Select content for free lessons.
    private ReferralContent selectReferralContent() {
        // Requires referralModel and its content list to be non-null, which the constructor checks
        // before calling this method.
        ReferralContent selectedPopupContent = null;
        String currentDisplayLanguage = LocaleHelper.getLanguage(screen);

        List<ReferralContent> popupContents = referralModel.getContent();
        for (ReferralContent content : popupContents) {
            //Pick language that matches app language.
            if (!StringUtils.isNullOrEmpty(content.getLang()) && content.getLang().equalsIgnoreCase(currentDisplayLanguage)) {
                selectedPopupContent = content;
                break;
            } else if (!StringUtils.isNullOrEmpty(content.getLang()) && content.getLang().equalsIgnoreCase(Language.ENGLISH.getLanguageCode())){
                selectedPopupContent = content;
            }
        }

        //Default content in case lang does not match.
        if (selectedPopupContent == null) {
            // Built from string resources when no entry matches the app language or English.
            selectedPopupContent = new ReferralContent();
            selectedPopupContent.setHeaderText(screen.getResources().getString(R.string.invite_friend_popup_get_free_lessons));
            selectedPopupContent.setDescriptionText(screen.getResources().getString(R.string.invite_friend_popup_get_level_of_pro_lessons));
            selectedPopupContent.setButtonText(screen.getResources().getString(R.string.invite_friends));
        }

        return selectedPopupContent;
    }

    private String getLessonListJson() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        // FirebaseRemoteConfig.getString returns an empty string for a missing key, so callers
        // only need to check for empty.
        return config != null ? config.getString("flag_invitefriend_lessonlist_v1") : "";
    }

    public String getKey() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        return config != null ? config.getString("invite_friend") : "";
    }

    public String getInviteFriendReferralJson() {
        FirebaseRemoteConfig config = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        return config != null ? config.getString("flag_referral_experiment") : "";
    }

    //Get friend's name that had been referred.
    private String getReferredFriendName() {
        // Returns an empty string rather than null when no suitable friend exists.
        ReferralFriend referredFriend = findDisplayFriend(loadReferralInfo());
        return referredFriend != null ? referredFriend.getUserName() : "";
    }

    //Find the referral friend with the given user id.
    private ReferralFriend findReferralFriend(String userId) {
        ReferralInfo referralInfo = loadReferralInfo();

        // Matching is exact through StringUtils.equals on the user id.
        if (StringUtils.isNullOrEmpty(userId) || referralInfo == null || ListUtils.isNullOrEmpty(referralInfo.getReferralFriends())) {
            return null;
        }

        for (ReferralFriend friend : referralInfo.getReferralFriends()) {
            if (StringUtils.equals(friend.getUserId(), userId)) {
                return friend;
            }
        }

        return null;
    }

    /**
     * The first named friend flagged latest is returned, even if it is a referrer. Otherwise the
     * first named non-referrer is returned; friends without a name are never chosen.
     */
    private ReferralFriend findDisplayFriend(ReferralInfo info) {
        ReferralFriend fallbackFriend = null;
        if (info != null && !ListUtils.isNullOrEmpty(info.getReferralFriends())) {
            for (ReferralFriend friend : info.getReferralFriends()) {
                if (!StringUtils.isNullOrEmpty(friend.getUserName())) {
                    if (friend.isLatest()) {
                        return friend;
                    } else if (!friend.isReferrer() && fallbackFriend == null) {
                        fallbackFriend = friend;
                    }
                }
            }
        }

        return fallbackFriend;
    }

    //Get the first user that has not been shown.
    private String getFirstUnshownUserId(List<ReferredUserAcceptanceStatus> acceptanceStatuses) {
        if (ListUtils.isNullOrEmpty(acceptanceStatuses)) {
            // Returns an empty string rather than null, which showReferralCongratulations then
            // fails to look up.
            return "";
        }

        for (ReferredUserAcceptanceStatus status : acceptanceStatuses) {
            //Return user id of the first unshown friend.
            if (!status.isShown()) {
                return status.getUserId();
            }
        }

        //All friends have been shown.
        return "";
    }

    //Show congratulations popup for a referral reward.
    private void showReferralCongratulations(String userId) {
        //Get the user-id of the first unshown friend.
        if (StringUtils.isNullOrEmpty(userId)) {
            // fetchAndCheckForCreditReferrals passes its reward argument in here, so a non-empty
            // value is looked up as a user id.
            userId = getFirstUnshownUserId(preference.getReferralAcceptanceStatus());
        }

        //Get referral friend from user id.
        ReferralFriend friend = findReferralFriend(userId);

        //If referral is disabled or friend is null then do not do anything.
        if (!isReferralEnabled() || friend == null) {
            return;
        }

        //Set this current user id as shown.
        markUserAccepted(userId, preference.getReferralAcceptanceStatus());

        referralPopupShowing = true;
        boolean isFreeUser = !SubscriptionUtils.isElsaPro();

        final Dialog dialog = new Dialog(screen, R.style.Password_Dialog_No_Border);
        View dialogView = View.inflate(screen, R.layout.dialog_reward_congratulations, null);
        TextView title = (TextView) dialogView.findViewById(R.id.congratulations_title);
        TextView message = (TextView) dialogView.findViewById(R.id.reward_message);
        TextView rewardButton = (TextView) dialogView.findViewById(R.id.reward_button);

        // paywallContent is non-null because isReferralEnabled passed above.
        if (!StringUtils.isNullOrEmpty(paywallContent.getPopupTitleText())) {
            title.setText(paywallContent.getPopupTitleText());
        }

        if (!StringUtils.isNullOrEmpty(paywallContent.getPopupMessageText())) {
            // Replace the friend's name mark if the string has one
            String popupMessage = paywallContent.getPopupMessageText();
            String finalFriendName;
            if (!StringUtils.isNullOrEmpty(friend.getUserName())) {
                finalFriendName = friend.getUserName();
            } else {
                finalFriendName = "";
            }
            // Both placeholder styles are replaced, and an unnamed friend leaves an empty string
            // in their place.
            if (popupMessage.contains("<friend_name>")) {
                popupMessage = popupMessage.replace("<friend_name>", finalFriendName);
            }
            // The remote config text marks the name as %@.
            if (popupMessage.contains("%@")) {
                popupMessage = popupMessage.replace("%@", finalFriendName);
            }

            message.setText(popupMessage);
        }

        if (!StringUtils.isNullOrEmpty(paywallContent.getPopupButtonText())) {
            // Paid users see the OK string instead of the configured claim text.
            rewardButton.setText(isFreeUser ? paywallContent.getPopupButtonText() : screen.getString(R.string.ok));
        }

        rewardButton.setOnClickListener(new InviteFriendOptionClickListener(this, isFreeUser, dialog));
        dialog.setContentView(dialogView);
        // Unlike the accepted popup, this one closes on an outside tap, and that tap also runs the
        // dismiss listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                referralPopupShowing = false;
            }
        });

        //Show dialog
        dialog.show();
        trackPopupShown("credit");
    }

    /**
     * Does nothing when the list is empty or there is no preference. The match ignores case, and
     * the entry is replaced with shown set to true and persisted only when a match is found.
     */
    private void markUserAccepted(String userId, List<ReferredUserAcceptanceStatus> acceptanceStatuses) {
        if (ListUtils.isNullOrEmpty(acceptanceStatuses) || preference == null) {
            return;
        }

        //Set shown permanently to the previous userId.
        int userIdx = -1;

        for (ReferredUserAcceptanceStatus status : acceptanceStatuses) {
            if (status.getUserId().equalsIgnoreCase(userId)) {
                userIdx = acceptanceStatuses.indexOf(status);
                break;
            }
        }

        if (userIdx != -1) {
            acceptanceStatuses.set(userIdx, new ReferredUserAcceptanceStatus(userId, true));
            preference.setReferredUserAcceptanceStatus(acceptanceStatuses);
        }
    }


    private boolean isReferralEnabled() {
        // Referral features require both the lesson list model and paywall content in the current
        // language or the default language.
        return lessonListModel != null && paywallContent != null;
    }

    private void trackReferralCounts(int requiredNumber, int creditsEarned) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            analyticsTracker.setUserProperty("Referred Friends", requiredNumber);
            analyticsTracker.setUserProperty("Referred Friends Credits Earned", creditsEarned);
        }
    }

    private void fetchReferralInfo(ReferralFetchListener listener) {
        // A call without a listener made while a fetch is pending returns at once.
        if (fetchInProgress && listener == null) {
            return;
        }

        fetchInProgress = true;
        UserServerClientConfig.getUserServerInterface().getReferralInfo().enqueue(new CustomCallback<ReferralInfo>() {
            @Override
            public void response(Call<ReferralInfo> call, Response<ReferralInfo> response) {
                // The flag is cleared before handling so that a listener triggered from here can
                // start another fetch.
                fetchInProgress = false;

                // Non-success responses save nothing but still reach onFinish. A null body is
                // ignored by saveReferralInfo.
                if (response.isSuccessful()) {
                    //Parse response and store it.
                    onReferralInfoReceived(response.body());
                }

                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void failure(Call<ReferralInfo> call, Throwable t) {
                fetchInProgress = false;

                if (listener != null) {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * All counts come from the cached referral info, so they reflect whatever was last loaded or
     * saved.
     */
    private void trackPopupShown(String coupon) {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        if (analyticsTracker != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Lessons Earned", getTotalLessonEarned());
            params.put("New Lessons Earned", getLatestLessonRewarded2());
            params.put("Friends Accepted", getTotalFriendsAccepted());
            params.put("New Friends Accepted", getNewFriendsCount());
            params.put("Referral Reward", coupon);

            //Track event.
            analyticsTracker.recordEventWithParams(AnalyticsEvent.FRIEND_ACCEPTED_POPUP_SHOWN, params);

            //Set User Property
            analyticsTracker.setUserProperty("Referred Friends", getTotalFriendsAccepted());

            // The credits property is only updated for the credit popup, not for the free lessons
            // popup.
            if (!StringUtils.isNullOrEmpty(coupon) && coupon.equalsIgnoreCase("credit")) {
                analyticsTracker.setUserProperty("Referred Friends Credits Earned", getCreditsWon2());
            }
        }
    }

    public InviteFriendReferralModel getInviteFriendReferralModel() {
        return referralModel;
    }

    public InviteFriendLessonListModel getLessonListModel() {
        return lessonListModel;
    }

    public InviteFriendPaywallContent getFriendPaywallContent() {
        return paywallContent;
    }

    private ReferralInfo loadReferralInfo() {
        // Stays null while nothing is stored, and the load is retried on the next call.
        if (referralInfo == null) {
            referralInfo = preference != null ? preference.getReferralInfo() : null;
        }

        return referralInfo;
    }

    public String getRewardId() {
        // Falls back to a fixed reward id when there is no model or the model's id is empty.
        if (inviteFriendModel == null || StringUtils.isNullOrEmpty(inviteFriendModel.getRewardId())) {
            return "free_3_lessons";
        }

        return inviteFriendModel.getRewardId();
    }

    public boolean isGenericModelEnabled() {
        // Calling getContent here may also fill inviteFriendContent as a side effect.
        return inviteFriendModel != null && getContent() != null && !StringUtils.isNullOrEmpty(inviteFriendModel.getRewardId());
    }

    public boolean isPaywallEnabled() {
        // Only non-Pro users with the lesson list popup flag and paywall content qualify.
        return !SubscriptionUtils.isElsaPro() && lessonListModel != null && lessonListModel.getFlagPopup() && paywallContent != null;
    }


    //============================= Public methods ====================================

    public boolean highlightReferral() {
        // Reads the highlight flag straight from preference instead of the cache, so it sees the
        // value most recently saved by saveReferralInfo or showReferralAcceptedPopup.
        return isGenericModelEnabled() && preference != null &&
                preference.getReferralInfo() != null && preference.getReferralInfo().highlightReferrals();
    }

    boolean hasReferralNotification() {
        // Either the accepted popup or the credit popup is pending.
        return highlightReferral() || hasPendingReward();
    }

    public boolean isReferralPopupShowing() {
        return referralPopupShowing;
    }

    public ReferralContent getReferralContent() {
        return referralContent;
    }

    public BranchReferralDLInfo onSignUp(AccountRegResult accountRegResult) {
        //If user is not referred then do nothing.
        if (accountRegResult == null || preference == null || StringUtils.isNullOrEmpty(accountRegResult.getReferredBy())) {
            return null;
        }

        BranchReferralDLInfo referralDLInfo = preference.getBranchReferralInfo();

        //If branch information is not referred or is not same as one received from backend then do nothing.
        if (referralDLInfo == null || StringUtils.isNullOrEmpty(referralDLInfo.getUserId()) || !referralDLInfo.getUserId().equalsIgnoreCase(accountRegResult.getReferredBy())) {
            return null;
        }

        //Set current referral friend's state to true if it matches
        referralDLInfo.setReferralActivated(true);
        //Important! This needs to be false since this will be the first time this screen will be seen.
        referralDLInfo.setReferralActivatedInfoShown(false);

        //Update branch referral info from signup.
        if (!StringUtils.isNullOrEmpty(accountRegResult.getReward())) {
            referralDLInfo.setReward(accountRegResult.getReward());
        }

        // showReferralAcceptedPopup reads these flags to choose the signup text and then marks
        // them shown.
        preference.updateBranchReferralInfo(referralDLInfo);

        return referralDLInfo;
    }

    public String getCurrentDay() {
        // This day string is compared with the stored popupShownDay so the popup is shown at most
        // once per calendar day.
        return DateUtils.getYMDNonSeparatedFormat(System.currentTimeMillis());
    }

    //Condition to display Invite Friend Popup.
    public boolean canShowInviteFriendPopup() {
        if (preference == null) {
            return false;
        }

        // The stored status is only read here and is never written back, so the day fields must be
        // updated elsewhere after the popup is shown.
        InviteFriendReferralStatus status = preference.getInviteFriendReferralStatus();
        if (status != null && !status.isDisabled() && isPaywallEnabled() && referralModel != null) {
            String previousPopupDay = status.getPopupShownDay();
            String currentDay = getCurrentDay();

            //Previous shown on the same day.
            if (StringUtils.equals(previousPopupDay, currentDay)) {
                return false;
            }

            //Code below shows that the previous shown popup day is not equal to current day.
            int startLimit = referralModel.getInitialShown();

            //Minimum number of days should be 9.
            if (startLimit < 9) {
                // Example: an initialShown of 5 is raised to 9, and 12 stays 12.
                startLimit = 9;
            }

            Long createdDate = status.getFirstDay();
            // The count is 1-based: an account 10 whole days old gives 11, and a first day of 0
            // gives 1.
            int daysPassed = createdDate > 0 ? (DateUtils.getDaysPassed(createdDate, System.currentTimeMillis()) + 1) : 1;

            // Day-0 users see nothing before startLimit and always see the popup on exactly that
            // day. Other users see it while no check has yet been recorded.
            if (status.isD0User() && daysPassed < startLimit) {
                //Early return in case the popup should not be displayed for d0 user.
                return false;
            } else if (status.isD0User() && daysPassed == startLimit) {
                //First day that popup can be seen by d0 user.
                return true;
            } else if (!status.isD0User() && status.getLastCheckedDay() == 0) {
                //First day that popup can be seen by non d0 user.
                return true;
            }

            //Number of days between subsequent shown.
            int repeated = referralModel.getMod();

            if (repeated <= 0) {
                // A negative mod is treated as 0.
                repeated = 0;
            }

            // Convert days to milliseconds.
            long repeatedDaysToMillis = TimeUnit.DAYS.toMillis(repeated);

            // Example: with mod 3, the target is the day count from the first day to the last
            // checked day plus 3 days, plus 1. The popup therefore shows on the day exactly 3 days
            // after the last check.
            if (daysPassed == (DateUtils.getDaysPassed(createdDate, status.getLastCheckedDay() == 0 ? System.currentTimeMillis() : status.getLastCheckedDay() + repeatedDaysToMillis) + 1)) {
                return true;
            }
        }

        return false;
    }

    //Track Invite friend popup shown.
    public void trackInviteFriendPopupShown() {
        AnalyticsTracker analyticsTracker = GlobalContext.get(GlobalContext.ANALYTICS_TRACKER);
        // Requires a non-null preference, because it is read before any check.
        InviteFriendReferralStatus referralStatus = preference.getInviteFriendReferralStatus();
        if (analyticsTracker != null && referralStatus != null && referralModel != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("Lessons Earned", getTotalLessonEarned());
            params.put("Friends Accepted", getTotalFriendsAccepted());
            // Day-0 users report their configured initial day, and all others report "First".
            params.put("Initial Shown", referralStatus.isD0User() ? referralModel.getInitialShown() : "First");
            params.put("Mod", referralModel.getMod());
            params.put("Repeated", referralModel.getRepeated());
            //Track event.
            analyticsTracker.recordEventWithParams(AnalyticsEvent.INVITE_FRIEND_POPUP_SHOWN, params);
        }
    }

    //Show the referral accepted popup or the credit reward popup if one is pending.
    public void showFriendsReferralActivated() {
        //Popup should only be shown when there is no other latest referral popup shown.
        if (!referralPopupShowing) {
            // The accepted popup takes priority, and the credit popup is only checked when there
            // is nothing to highlight.
            if (highlightReferral()) {
                showReferralAcceptedPopup();
            } else if (hasPendingReward()) {
                showReferralCongratulations("");
            }
        }
    }

    //Fetch referral info and show the credit reward popup if one is pending.
    public void fetchAndCheckForCreditReferrals(String reward) {
        // A non-cancelable progress dialog blocks the screen until the fetch finishes or fails.
        final CustomProgressDialog progressDialog = AlertUtils.getCustomProgressDialog(screen, screen.getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        //Fetch referral info.
        fetchReferralInfo(new ReferralFetchListener() {
            @Override
            public void onFinish() {
                // When the activity is closed, nothing is touched, including the progress dialog.
                if (screen.isActivityClosed()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }

                //Pending reward was found.
                if (hasPendingReward()) {
                    // The pending check runs after the fetched info has been saved, so it sees the
                    // new acceptance list.
                    showReferralCongratulations(reward);
                }
            }

            @Override
            public void onFailure() {
                if (screen.isActivityClosed()) {
                    return;
                }

                if (progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
            }
        });
    }

    //Conditions to show claimable button for invite friends.
    public boolean canShowClaimButton() {
        // Claim buttons apply only in non-voucher mode with at least one credit left.
        return lessonListModel != null && paywallContent != null && !lessonListModel.isVoucher() && getCreditsLeft2() > 0;
    }

    private int getCreditsLeft2() {
        return loadReferralInfo() != null ? loadReferralInfo().getCreditsLeft() : 0;
    }

    private int getCreditsWon2() {
        return loadReferralInfo() != null ? loadReferralInfo().getCreditsWon() : 0;
    }

    //Get latest lessons.
    private int getLatestLessonRewarded2() {
        return loadReferralInfo() != null ? loadReferralInfo().getLatestLessonRewarded() : 0;
    }

    //Get Total Lesson Earned for invite friends.
    public int getTotalLessonEarned() {
        // Counts every stored entry, including those with zero ids that countNewLessons would
        // skip.
        List<ReferralUnlockedLesson>referralUnlockedLessons = loadReferralInfo() != null ? loadReferralInfo().getLessons() : null;
        return ListUtils.isNullOrEmpty(referralUnlockedLessons) ? 0 : referralUnlockedLessons.size();
    }

    //Get Total Friends Accepted for invite friends.
    public int getTotalFriendsAccepted() {
        return loadReferralInfo() != null ? loadReferralInfo().getNumOfFriendsAccepted() : 0;
    }

    //Get New Friend Count for invite friends.
    private int getNewFriendsCount() {
        return loadReferralInfo() != null ? loadReferralInfo().getNumOfNewFriends() : 0;
    }

    public int getUnPlayedLessonCount(boolean isForNonPROOnly) {
        // Pro users get 0 only when the caller asks for non-Pro counts.
        if (isForNonPROOnly && SubscriptionUtils.isElsaPro()) {
            return 0;
        }

        int unPlayedCount = 0;
        ReferralInfo info = loadReferralInfo();
        ContentHolder contentHolder = GlobalContext.get(GlobalContext.CONTENT_HOLDER);

        if (contentHolder != null && info != null && !ListUtils.isNullOrEmpty(info.getLessons())) {
            for (ReferralUnlockedLesson lesson : info.getLessons()) {
                LocalLesson localLesson = contentHolder.getLessonFromUniqueId(lesson.getModuleId(), lesson.getLessonId());

                // Lessons that are missing from the content holder are not counted.
                if (localLesson != null && !localLesson.isPlayed()) {
                    unPlayedCount = unPlayedCount + 1;
                }
            }
        }

        return unPlayedCount;
    }

    //Update Invite friend status with the d0 user flag and the first day.
    public void updateInviteFriendHomeStatus(boolean isD0User) {
        if (preference != null) {
            // The status is used without a null check, so the preference must already hold one.
            InviteFriendReferralStatus referralStatus = preference.getInviteFriendReferralStatus();
            boolean updateReferralStatus = false;

            //Set Default Day 0 user flag.
            if (referralStatus.isD0User() == null) {
                referralStatus.setD0User(isD0User);
                updateReferralStatus = true;
            }

            //Update First day checked.
            if (referralStatus.getFirstDay() == 0) {
                UserProfile userProfile = preference.getUserProfile();
                if (userProfile != null) {
                    // Day-0 users with a creation time start from account creation, and everyone
                    // else starts from now. Without a profile the step is skipped and retried on a
                    // later call.
                    referralStatus.setFirstDay(isD0User && userProfile.getUserCreationTimeStamp() > 0 ? userProfile.getUserCreationTimeStamp() : System.currentTimeMillis());
                    updateReferralStatus = true;
                }
            }

            //Store changes to referralStatus.
            if (updateReferralStatus) {
                // Persisted only when something changed.
                preference.setInviteFriendReferralStatus(referralStatus);
            }
        }
    }

    public void doStatusCheck() {
        //Fetch referral info.
        fetchReferralInfo(null);
    }
}
