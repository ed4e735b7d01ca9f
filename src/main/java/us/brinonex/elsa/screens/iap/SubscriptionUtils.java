/*
 * Decides pro, trial or free access from the subscriptions stored in preferences. A subscription
 * is active while it has a name and zero or more days left. Days are counted from the first eight
 * digits of its expiry date or, if there are none, from the server's days-to-end value. The
 * current subscription is the active one with the most days left. Every public query goes through
 * getCurrentSubscription, so no stored list or no active entry means free.
 */
package us.brinonex.elsa.screens.iap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import us.brinonex.elsa.api.user.server.model.receive.purchase.Subscription;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.StringUtils;

/**
 * Pro and trial status, decided only from the subscriptions the server returned (saved by
 * SubscriptionLoader). A subscription counts while its expiry day has not passed.
 */
public class SubscriptionUtils {
    public static final String ACCESS_PRO = "pro";
    public static final String ACCESS_TRIAL = "trial";
    public static final String ACCESS_FREE = "free";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static List<Subscription> getStoredSubscriptions() {
        Preference preference = GlobalContext.get(GlobalContext.PREFS);
        return preference != null ? preference.getAvailableSubscriptions() : null;
    }

    private static Date parseDay(String date) {
        if (StringUtils.isNullOrEmpty(date)) {
            return null;
        }
        // Separators and any time part are dropped. A date written year, month, day first keeps
        // its first eight digits as yyyyMMdd, whatever separators it used.
        String digits = date.replaceAll("[^0-9]", "");
        if (digits.length() < 8) {
            return null;
        }
        try {
            // Parsed in the device's default time zone, so the day starts at local midnight.
            return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).parse(digits.substring(0, 8));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Days left until the end of the expiry day, or the server's days-to-end when the expiry date
     * is missing or unreadable. Negative once expired.
     */
    private static int getDaysLeft(Subscription subscription) {
        Date expireDay = parseDay(subscription.getExpireAt());
        if (expireDay == null) {
            return subscription.getDaysToEnd();
        }
        // Counts to the end of the expiry day. With 36 hours left this gives 1, with 5 hours left
        // 0, which is still active.
        long diff = expireDay.getTime() + DAY_MILLIS - System.currentTimeMillis();
        // Any time past the end becomes -1 rather than the exact number of days past.
        return diff < 0 ? -1 : (int) (diff / DAY_MILLIS);
    }

    private static boolean isActive(Subscription subscription) {
        // Null entries and entries without a name never count, whatever their dates.
        return subscription != null && !StringUtils.isNullOrEmpty(subscription.getSubscription())
                && getDaysLeft(subscription) >= 0;
    }

    /**
     * The active subscription that lasts longest, or null when none is active.
     */
    public static Subscription getCurrentSubscription(List<Subscription> subscriptions) {
        if (subscriptions == null) {
            return null;
        }
        Subscription current = null;
        for (Subscription subscription : subscriptions) {
            // The comparison is strict, so on a tie the earlier entry in the list is kept.
            if (isActive(subscription) && (current == null || getDaysLeft(subscription) > getDaysLeft(current))) {
                current = subscription;
            }
        }
        return current;
    }

    public static Subscription getCurrentSubscription() {
        return getCurrentSubscription(getStoredSubscriptions());
    }

    public static boolean isElsaPro() {
        return getCurrentSubscription() != null;
    }

    public static boolean isSubscriptionExpired() {
        return !isElsaPro();
    }

    public static boolean isSubscriptionInTrialMode(Subscription subscription) {
        // A trial is an active subscription whose name contains "trial". An expired trial counts
        // as not in trial.
        return isActive(subscription) && subscription.getSubscription().contains("trial");
    }

    public static boolean isSubscriptionInTrialOrExpired() {
        Subscription current = getCurrentSubscription();
        // True when nothing is active or the current subscription is a trial.
        return current == null || isSubscriptionInTrialMode(current);
    }

    /**
     * Length in days of the trial the user is in, 0 when not in a trial.
     */
    public static int getTrialDays() {
        Subscription current = getCurrentSubscription();
        if (!isSubscriptionInTrialMode(current)) {
            return 0;
        }
        // The length runs from creation to expiry as DateUtils counts it, with negative results
        // clamped to 0.
        int days = DateUtils.getDaysBetween(current.getCreatedAt(), current.getExpireAt());
        return Math.max(days, 0);
    }

    public static String getTrialDaysText() {
        return String.valueOf(getTrialDays());
    }

    public static int getProDaysRemaining() {
        Subscription current = getCurrentSubscription();
        // Follows getDaysLeft, so this is 0 on the last day and also 0 when nothing is active.
        return current != null ? getDaysLeft(current) : 0;
    }

    public static String getAccess() {
        Subscription current = getCurrentSubscription();
        if (current == null) {
            return ACCESS_FREE;
        }
        return isSubscriptionInTrialMode(current) ? ACCESS_TRIAL : ACCESS_PRO;
    }
}
