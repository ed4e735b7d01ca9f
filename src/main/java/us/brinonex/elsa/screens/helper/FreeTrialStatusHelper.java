/*
 * Works out whether the free-trial offer is live and how many milliseconds remain, keeping the
 * window's start time and a finished flag in the shared preferences from Preference. isActive
 * needs isOfferEnabled (not Pro, status enabled with subscriptions checked, not finished) and then
 * a positive result from getTimeDifference, which reads the end time from getEndTime. When
 * getEndTime finds no stored start, it writes the current time, so the first call to reach it
 * fixes the window. After onTimerFinish sets the finished flag, isOfferEnabled returns false even
 * if time remains. The config is read once, in the constructor.
 */
package us.brinonex.elsa.screens.helper;

import android.content.SharedPreferences;

import us.brinonex.elsa.firebase.model.FTUEFreeTrialConfig;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.FreeTrialStatus;
import us.brinonex.elsa.screens.iap.FreeTrialSubscriptionHelper;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;

/**
 * Tracks the timed free-trial offer. The offer window starts the first time an enabled status is
 * seen and lasts the configured number of days (one day when the config gives none).
 */
public class FreeTrialStatusHelper {
    /**
     * Holds the window start in epoch milliseconds; a missing value reads as -1 and means the
     * window has not started.
     */
    private static final String START_KEY = "free.trial.offer.start.millis";
    private static final String FINISHED_KEY = "free.trial.offer.finished";
    /**
     * A long, so days * DAY_MILLIS is computed in long arithmetic; for example, 3 days is
     * 259,200,000 ms.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Preference preference;
    private final FTUEFreeTrialConfig freeTrialConfig;

    public FreeTrialStatusHelper(Preference preference) {
        this.preference = preference;
        this.freeTrialConfig = FreeTrialSubscriptionHelper.Companion.getProPopupInfoV4();
    }

    public FTUEFreeTrialConfig getFreeTrialConfig() {
        return freeTrialConfig;
    }

    private boolean isOfferEnabled() {
        // Pro users never see the offer, whatever the stored status says.
        if (preference == null || SubscriptionUtils.isElsaPro()) {
            return false;
        }
        FreeTrialStatus status = preference.getFreeTrialStatus();
        return status != null && status.isEnabled() && status.isSubscriptionsChecked()
                && !preference.getPrefs().getBoolean(FINISHED_KEY, false);
    }

    private long getEndTime() {
        SharedPreferences prefs = preference.getPrefs();
        long start = prefs.getLong(START_KEY, -1);
        // Storing now makes the window start on this call. A direct getTimeDifference call also
        // gets here, even while the offer is disabled.
        if (start < 0) {
            start = System.currentTimeMillis();
            prefs.edit().putLong(START_KEY, start).apply();
        }
        // A missing config, or zero or negative days, falls back to one day.
        int days = freeTrialConfig != null && freeTrialConfig.getDaysToEnd() > 0 ? freeTrialConfig.getDaysToEnd() : 1;
        return start + days * DAY_MILLIS;
    }

    public boolean isActive() {
        // The && short-circuits, so the start time is stamped only once the offer is enabled.
        return isOfferEnabled() && getTimeDifference() > 0;
    }

    public Long getTimeDifference() {
        if (preference == null) {
            return 0L;
        }
        // Clamped at zero, so an expired window reads 0 rather than a negative value. For example,
        // with end at 86,401,000 and now at 86,406,000, the result is 0.
        return Math.max(0L, getEndTime() - System.currentTimeMillis());
    }

    /**
     * Only the finished flag is written here. The stored start time is left as it is.
     */
    public void onTimerFinish() {
        if (preference != null) {
            preference.getPrefs().edit().putBoolean(FINISHED_KEY, true).apply();
        }
    }

    public boolean showFreeTrialOnKey2() {
        // Also needs the config's replaceKey2 switch, and checks it before isActive, so a false
        // switch never stamps a start time.
        return freeTrialConfig != null && freeTrialConfig.getReplaceKey2() && isActive();
    }
}
