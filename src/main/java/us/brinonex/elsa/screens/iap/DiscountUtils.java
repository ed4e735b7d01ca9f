/*
 * Reads a percent-off discount from the Firebase Remote Config key "discount_packages_android_v2"
 * and parses its JSON with Gson. getDiscountPackages is the shared entry point and returns null
 * unless the parsed type is PERCENT_OFF. The other methods build on it to decide whether a
 * discount is running, how long remains, which packages it covers, which localized content to show
 * and how to word the price text. Each call to getDiscountPackages reads and parses the config
 * again.
 */
package us.brinonex.elsa.screens.iap;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

import us.brinonex.elsa.R;
import us.brinonex.elsa.firebase.model.DiscountContent;
import us.brinonex.elsa.firebase.model.DiscountPackageType;
import us.brinonex.elsa.firebase.model.DiscountPackages;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.DateUtils;
import us.brinonex.elsa.utils.ListUtils;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class DiscountUtils {
    /**
     * Returns -1 when there is no discount or it lacks a percentage or end timer; otherwise
     * DateUtils computes the time left from the end timer and the current time.
     */
    static long getDiscountRemainingMillis() {
        DiscountPackages discountPackages = getDiscountPackages();

        if (discountPackages == null || StringUtils.isNullOrEmpty(discountPackages.getPercentage())
                || StringUtils.isNullOrEmpty(discountPackages.getEndTimer())) {
            return -1;
        }

        return DateUtils.getDiscountExpireTimeInMillis(discountPackages.getEndTimer(), System.currentTimeMillis());
    }

    static DiscountContent getDiscountContent(Activity activity, DiscountPackages discountPackages) {
        if (!hasDiscountPackages(discountPackages)) {
            return null;
        }

        String lang = LocaleHelper.getLanguage(activity);
        return findDiscountForLanguage(lang, discountPackages.getDiscounts());
    }

    /**
     * An exact language match, ignoring case, wins at once; otherwise the last English entry seen
     * is returned, and null if there is none. For example, with language "fr" and entries [en,
     * vi], the en entry is returned.
     */
    private static DiscountContent findDiscountForLanguage(String lang, List<DiscountContent> discounts) {
        if (ListUtils.isNullOrEmpty(discounts)) {
            return null;
        }

        // A null or empty language is treated as English.
        lang = StringUtils.isNullOrEmpty(lang) ? Language.ENGLISH.getLanguageCode() : lang;
        DiscountContent english = null;

        for (DiscountContent content : discounts) {
            // Entries without a language can match neither case, so they are skipped.
            if (StringUtils.isNullOrEmpty(content.getLanguage())) {
                continue;
            }

            if (content.getLanguage().equalsIgnoreCase(lang)) {
                return content;
            }

            if (content.getLanguage().equalsIgnoreCase(Language.ENGLISH.getLanguageCode())) {
                english = content;
            }
        }

        return english;
    }

    static boolean hasDiscountPackages(DiscountPackages discountPackages) {
        return discountPackages != null && !ListUtils.isNullOrEmpty(discountPackages.getPackages());
    }

    /**
     * The package name must match an entry exactly, since List.contains is case-sensitive.
     */
    static boolean containsPackage(DiscountPackages discountPackages, String packageName) {
        if (discountPackages == null || ListUtils.isNullOrEmpty(discountPackages.getPackages())
                || StringUtils.isNullOrEmpty(packageName)) {
            return false;
        }

        return discountPackages.getPackages().contains(packageName);
    }

    /**
     * All three of percentage, start timer and end timer must be present before DateUtils checks
     * that the current time falls between start and end.
     */
    static boolean isDiscountActive() {
        DiscountPackages discountPackages = getDiscountPackages();

        if (discountPackages == null || StringUtils.isNullOrEmpty(discountPackages.getPercentage())
                || StringUtils.isNullOrEmpty(discountPackages.getEndTimer())
                || StringUtils.isNullOrEmpty(discountPackages.getStartTimer())) {
            return false;
        }

        return DateUtils.isDateValid(discountPackages.getStartTimer(), discountPackages.getEndTimer(),
                System.currentTimeMillis());
    }

    /**
     * Returns an empty string unless a discount is active; otherwise it returns the original price
     * followed by the localized wording, with the percentage before the off_append text or, for
     * Vietnamese, after it.
     */
    public static String convertDiscountPercent(Activity activity, String originalPrice) {
        StringBuilder sb = new StringBuilder();
        DiscountPackages discountPackages = getDiscountPackages();
        if (discountPackages == null || !isDiscountActive() || StringUtils.isNullOrEmpty(discountPackages.getPercentage())) {
            return sb.toString();
        }

        sb.append(originalPrice);
        // Turns the word "percent" into a sign; for example "20percent" becomes "20%".
        String percentage = discountPackages.getPercentage().replace("percent", "%");
        sb.append(activity.getString(R.string.get));
        sb.append(" ");

        if (LocaleHelper.getLanguage(activity).equalsIgnoreCase("vi")) {
            sb.append(activity.getString(R.string.off_append));
            sb.append(" ");
            sb.append(percentage);
        } else {
            sb.append(percentage);
            sb.append(" ");
            sb.append(activity.getString(R.string.off_append));
        }

        return sb.toString();
    }

    public static DiscountPackages getDiscountPackages() {
        // A missing Remote Config instance means no discount.
        FirebaseRemoteConfig mFirebaseRemoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (mFirebaseRemoteConfig == null) {
            return null;
        }

        String discountPackageJSON = mFirebaseRemoteConfig.getString("discount_packages_android_v2");

        if (StringUtils.isNullOrEmpty(discountPackageJSON)) {
            return null;
        }

        DiscountPackages discountPackages = (DiscountPackages) GsonFactory.fromJson(discountPackageJSON, DiscountPackages.class);

        // Discounts with a missing type, or with any type other than PERCENT_OFF, are treated as
        // absent.
        if (discountPackages == null || StringUtils.isNullOrEmpty(discountPackages.getType())
                || DiscountPackageType.fromType(discountPackages.getType()) != DiscountPackageType.PERCENT_OFF) {
            return null;
        }

        return discountPackages;
    }
}
