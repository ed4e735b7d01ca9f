/*
 * Decides whether dictionary lookups should be blocked for free users once a daily quota is used
 * up. The quota comes from a JSON model in Firebase Remote Config under "flag_paywall_dictionary",
 * and per-day usage counters are stored in Preference. The constructor fixes today's date key,
 * parses the model, picks localized content, and loads today's count, writing a zero entry for
 * today when there is none. onStreamFinished raises the count and persists it through saveUsage,
 * and shouldShowPaywall compares the count with the model's limit. The popup and banner text
 * getters fall back to built-in English strings when content or a field is missing.
 */
package us.brinonex.elsa.screens.game.ask.elsa;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import us.brinonex.elsa.firebase.model.DictionaryPaywallContent;
import us.brinonex.elsa.firebase.model.DictionaryPaywallModel;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.DictionaryPaywallTracker;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class DictionaryPaywallHelper {
    private final Activity activity;
    private final Preference preference;
    private final DictionaryPaywallModel paywallModel;
    private final DictionaryPaywallContent content;
    /**
     * Date key from DateUtils.getYMD, fixed at construction, so a helper that lives past midnight
     * keeps counting against the day it was created on.
     */
    private final String today;
    /**
     * Today's number of finished lookups; it starts from the stored tracker and changes only in
     * onStreamFinished.
     */
    private int usageCount;

    /**
     * Reads the clock, remote config and preferences once here; afterwards only usageCount
     * changes.
     */
    DictionaryPaywallHelper(Activity activity, Preference preference) {
        this.activity = activity;
        this.preference = preference;
        this.today = DateUtils.getYMD(System.currentTimeMillis());
        // paywallModel must be set before selectContent uses it, and today (set above) must be set
        // before loadUsageCount, which looks up and may write today's tracker.
        this.paywallModel = loadModel();
        this.content = selectContent(paywallModel);
        this.usageCount = loadUsageCount();
    }

    /**
     * Returns the first content whose lang matches the selected display language
     * (case-insensitive) as soon as it is found; otherwise the last one matching the default
     * language code, or null. Example: with display language "fr" and default code "en", contents
     * ["en", "vi"] yield the "en" entry.
     */
    private DictionaryPaywallContent selectContent(DictionaryPaywallModel paywallModel) {
        if (paywallModel == null) {
            return null;
        }

        String currentLang = LocaleHelper.getSelectedDisplayLanguageCode(activity);
        String defLangCode = Language.getDefaultLanguage().getLanguageCode();
        DictionaryPaywallContent defaultContent = null;

        if (!ListUtils.isNullOrEmpty(paywallModel.getContents())) {
            for (DictionaryPaywallContent paywallContent : paywallModel.getContents()) {
                String lang = paywallContent.getLang();
                // Entries with a null or empty lang are skipped and can never be selected.
                if (!StringUtils.isNullOrEmpty(lang)) {
                    if (lang.equalsIgnoreCase(currentLang)) {
                        return paywallContent;
                    } else if (lang.equalsIgnoreCase(defLangCode)) {
                        defaultContent = paywallContent;
                    }
                }
            }
        }

        return defaultContent;
    }

    /**
     * Linear scan for the entry with the smallest getCurrentTimeMillis; on ties the earlier index
     * wins because only a strictly smaller time replaces the pick. An empty list leaves
     * removeIndex at -1, so nothing is removed.
     */
    private void removeOldestTracker(List<DictionaryPaywallTracker> list) {
        int removeIndex = -1;
        for (int i = 0; i < list.size(); i++) {
            if (removeIndex == -1) {
                // The first iteration only seeds the candidate with index 0; comparisons start
                // from index 1.
                removeIndex = 0;
            } else {
                DictionaryPaywallTracker current = list.get(i);
                DictionaryPaywallTracker selected = list.get(removeIndex);
                if (current.getCurrentTimeMillis() < selected.getCurrentTimeMillis()) {
                    removeIndex = i;
                }
            }
        }

        // Remove the oldest
        if (removeIndex != -1) {
            list.remove(removeIndex);
        }
    }

    /**
     * Returns null when the remote value is null, empty or not valid JSON; a null model makes
     * isEnabled false and the limit 0.
     */
    private DictionaryPaywallModel loadModel() {
        String json = getKey();
        if (!StringUtils.isNullOrEmpty(json)) {
            try {
                return (DictionaryPaywallModel) GsonFactory.fromJson(json, DictionaryPaywallModel.class);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns an empty string when no remote config is bound in GlobalContext, which loadModel
     * treats as no model.
     */
    public static String getKey() {
        String json = "";
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (remoteConfig != null) {
            json = remoteConfig.getString("flag_paywall_dictionary");
        }

        return json;
    }

    /**
     * Limit minus today's count, clamped at 0. Example: limit 5 with count 3 gives 2, and count 7
     * gives 0 rather than -2.
     */
    private int getRemainingTries() {
        int maxTries = 0;
        if (paywallModel != null) {
            maxTries = paywallModel.getLimit();
        }

        int remainingTries = maxTries - usageCount;

        return remainingTries <= 0 ? 0 : remainingTries;
    }

    /**
     * Matches on the day string, case-insensitive, and returns -1 for a null or empty list or a
     * null tracker.
     */
    int findTodayTrackerIndex(DictionaryPaywallTracker todayTracker, List<DictionaryPaywallTracker> list) {
        if (ListUtils.isNullOrEmpty(list) || todayTracker == null) {
            return -1;
        }

        for (DictionaryPaywallTracker tracker : list) {
            if (tracker.getCurrentDay().equalsIgnoreCase(todayTracker.getCurrentDay())) {
                return list.indexOf(tracker);
            }
        }

        return -1;
    }

    /**
     * Every "%@" in the chosen text is replaced with the remaining tries. Example: limit 3 and
     * count 1 give "You have 2 tries remaining today. Upgrade to Pro for unlimited access."
     */
    String getBannerText() {
        String bannerText = "You have %@ tries remaining today. Upgrade to Pro for unlimited access.";
        if (content != null && !StringUtils.isNullOrEmpty(content.getBannerText())) {
            bannerText = content.getBannerText();
        }

        if (bannerText.contains("%@")) {
            bannerText = bannerText.replace("%@", String.valueOf(getRemainingTries()));
        }

        return bannerText;
    }

    /**
     * Looks for the entry whose day equals the today key captured at construction.
     */
    DictionaryPaywallTracker findTodayTracker(List<DictionaryPaywallTracker> list) {
        if (ListUtils.isNullOrEmpty(list)) {
            return null;
        }

        for (DictionaryPaywallTracker tracker : list) {
            if (tracker.getCurrentDay().equalsIgnoreCase(today)) {
                return tracker;
            }
        }

        return null;
    }

    /**
     * Inserts or updates today's tracker with the given count and the current time, edits the
     * passed list in place, then persists the whole list. A null list returns without saving.
     */
    void saveUsage(List<DictionaryPaywallTracker> paywallTracker, int usageCount) {
        if (paywallTracker == null) {
            return;
        }

        DictionaryPaywallTracker todayTracker = new DictionaryPaywallTracker(today, System.currentTimeMillis(), usageCount);
        int todayIndex = findTodayTrackerIndex(todayTracker, paywallTracker);
        if (todayIndex != -1) {
            // The item for today was found. So just replace it.
            paywallTracker.set(todayIndex, todayTracker);
        } else {
            // With 8 or more entries the oldest is dropped before today's is added, so 8 stays 8;
            // with 7 or fewer the list just grows by one.
            if (paywallTracker.size() > 7) {
                removeOldestTracker(paywallTracker);
            }

            // Add today item
            paywallTracker.add(todayTracker);
        }

        // Save it to preferences
        preference.updatePaywallTracker(paywallTracker);
    }

    String getCancelButtonText() {
        String def = "Not now";
        if (content != null && !StringUtils.isNullOrEmpty(content.getPopupCancelButtonText())) {
            return content.getPopupCancelButtonText();
        }

        return def;
    }

    String getContinueButtonText() {
        String def = "Upgrade Now!";
        if (content != null && !StringUtils.isNullOrEmpty(content.getPopupContinueButtonText())) {
            return content.getPopupContinueButtonText();
        }

        return def;
    }

    /**
     * Returns today's stored count; otherwise it records a zero entry for today and returns 0.
     * Without a preference it returns 0 and stores nothing.
     */
    int loadUsageCount() {
        if (preference != null) {
            List<DictionaryPaywallTracker> literalList = preference.getPaywallTracker();
            DictionaryPaywallTracker todayTracker = findTodayTracker(literalList);
            if (todayTracker != null) {
                return todayTracker.getCount();
            }

            // Save it as a new item in preference
            saveUsage(literalList, 0);
        }

        return 0;
    }

    String getSubtitleText() {
        String def = "You used all your free member access today. Upgrade to Lingo Pro now for unlimited access.";
        if (content != null && !StringUtils.isNullOrEmpty(content.getPopupSubtitleText())) {
            return content.getPopupSubtitleText();
        }

        return def;
    }

    /**
     * True only when the paywall is enabled and no tries are left, e.g. limit 3 and count 3.
     */
    boolean shouldShowPaywall() {
        return isEnabled() && getRemainingTries() <= 0;
    }

    public String getTitle() {
        String def = "You practice a lot. Great!";
        if (content != null && !StringUtils.isNullOrEmpty(content.getPopupTitleText())) {
            return content.getPopupTitleText();
        }

        return def;
    }

    public boolean isEnabled() {
        // Check whether the user is a free user first!
        boolean isFree = SubscriptionUtils.isSubscriptionExpired();

        return isEnabled(isFree);
    }

    /**
     * All three conditions must hold: model present, its flag set, and content found for the
     * current or default language.
     */
    public boolean isEnabled(boolean isFreeUser) {
        // The paywall is only enabled for the free user
        if (!isFreeUser) {
            return false;
        }

        // 1. Check the model first
        boolean enabled = paywallModel != null;

        // 2. Flag should be true
        enabled = enabled && paywallModel.isFlag();

        // 3. Content should not be null
        enabled = enabled && content != null;

        return enabled;
    }

    public void onStreamFinished() {
        // Increment usageCount if it's enabled only
        // so when this flag is disabled,
        // then usageCount will stay in the beginning state.
        if (!isEnabled()) {
            return;
        }

        // Persisting reads the stored list again and replaces today's entry, so repeated calls
        // update one entry rather than adding new ones.
        usageCount = usageCount + 1;
        // Save it to preferences
        if (preference != null) {
            saveUsage(preference.getPaywallTracker(), usageCount);
        }
    }
}
