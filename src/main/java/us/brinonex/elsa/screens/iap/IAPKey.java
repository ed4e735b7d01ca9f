/*
 * Holds string constants for purchase keys: credit and membership suffixes, subscription SKU names
 * for each period, lifetime, guest and referral keys, and a free-trial attribute prefix.
 */
package us.brinonex.elsa.screens.iap;

public class IAPKey {
    // Member
    public static final String CREDIT = "_credit";
    public static final String MEMBERSHIP = "_membership";
    // Subscription SKU
    public static final String ITEM_SKU_ONE_MONTH = "one_month";
    public static final String ITEM_SKU_THREE_MONTHS = "three_months";
    public static final String ITEM_SKU_SIX_MONTHS = "six_months";
    public static final String ITEM_SKU_ONE_YEAR = "one_year";
    public static final String LIFE_TIME_MEMBERSHIP = "lifetime_membership";
    public static final String ITEM_SKU_GUEST = "guest";
    public static final String REFERRAL = "referral";
    //Free trial attribute
    public static final String ATTR_FREE_TRIAL = "free_trial_";
}
