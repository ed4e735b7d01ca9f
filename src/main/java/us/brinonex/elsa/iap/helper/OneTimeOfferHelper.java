/*
 * Decides which remotely configured one-time subscription offer to show when the user exits, and
 * supplies its product ids and localized texts. The constructor reads two offers, Key 4 and Key 5,
 * from Firebase Remote Config as JSON, and each lists the exit counts at which it applies. Each
 * getOneTimeOffer call increments and saves the stored exit counter. It returns the offer whose
 * count list holds the new value, unless that offer's package is already among the subscribed
 * products. Both public entry points return nothing unless SubscriptionUtils reports the
 * subscription as in trial or expired.
 */
package us.brinonex.elsa.iap.helper;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import us.brinonex.elsa.firebase.model.OneTimeOffer;
import us.brinonex.elsa.firebase.model.OneTimeOfferText;
import us.brinonex.elsa.global.GlobalContext;
import us.brinonex.elsa.gson.GsonFactory;
import us.brinonex.elsa.prefs.Preference;
import us.brinonex.elsa.prefs.model.OneTimeOfferTracker;
import us.brinonex.elsa.screens.iap.SubscriptionUtils;
import us.brinonex.elsa.user.Language;
import us.brinonex.elsa.utils.LocaleHelper;
import us.brinonex.elsa.utils.StringUtils;

public class OneTimeOfferHelper {

    private final Activity activity;
    private final Preference preference;
    /**
     * Both stay null when GlobalContext has no Remote Config at construction; loadOffers runs only
     * from the constructor, so they are not refreshed later.
     */
    private OneTimeOffer offerKey4;
    private OneTimeOffer offerKey5;

    public OneTimeOfferHelper(Activity activity, Preference preference) {
        this.activity = activity;
        this.preference = preference;
        loadOffers();
    }

    /**
     * Key 4 is checked before Key 5, so if both list the same exit count, Key 4 wins. For example,
     * exitCount 3 with Key 4 counts [3, 6] gives a Key 4 holder; no match in either list gives
     * null.
     */
    private OneTimeOfferHolder findOfferHolder(int exitCount, OneTimeOffer offerKey4, OneTimeOffer offerKey5) {
        if (offerKey4 == null && offerKey5 == null) {
            return null;
        }

        if (offerKey4 != null && offerKey4.getCount() != null) {
            for (Integer count : offerKey4.getCount()) {
                if (count == exitCount) {
                    return new OneTimeOfferHolder(exitCount, "Key 4", offerKey4);
                }
            }
        }

        if (offerKey5 != null && offerKey5.getCount() != null) {
            for (Integer count : offerKey5.getCount()) {
                if (count == exitCount) {
                    return new OneTimeOfferHolder(exitCount, "Key 5", offerKey5);
                }
            }
        }

        return null;
    }

    private void loadOffers() {
        FirebaseRemoteConfig remoteConfig = GlobalContext.get(GlobalContext.FIREBASE_REMOTE_CONFIG);
        if (remoteConfig == null) {
            return;
        }

        Type resultType = new TypeToken<OneTimeOffer>() {
        }.getType();

        // Each value is a JSON object parsed with the shared Gson, so its keys use lowercase
        // underscore names.
        String key4 = remoteConfig.getString("get_pro_key4_info");
        String key5 = remoteConfig.getString("get_pro_key5_info");

        offerKey4 = (OneTimeOffer) GsonFactory.get().fromJson(key4, resultType);
        offerKey5 = (OneTimeOffer) GsonFactory.get().fromJson(key5, resultType);
    }

    /**
     * The exit counter is saved before any offer is checked, so every call advances it even when
     * null is returned. Without a preference nothing is stored, and each call starts from the
     * default tracker. For example, a saved count of 2 becomes 3, which is then matched against
     * both offers' count lists.
     */
    OneTimeOfferHolder selectOfferHolder(List<String> subscribedProducts, OneTimeOffer offerKey4, OneTimeOffer offerKey5) {
        OneTimeOfferTracker tracker = preference != null ? preference.getOneTimeOfferTracker() : null;
        if (tracker == null) {
            tracker = OneTimeOfferTracker.getDefault();
        }

        // Count this exit and pick the offer configured for the new count
        int exitCount = tracker.getExitCount() + 1;
        if (preference != null) {
            // The shown count is carried over unchanged; only the exit count moves here.
            preference.updateOneTimeOfferTracker(new OneTimeOfferTracker(exitCount, tracker.getOfferShownCount()));
        }

        OneTimeOfferHolder offerHolder = findOfferHolder(exitCount, offerKey4, offerKey5);
        OneTimeOffer potentialOneTimeOffer = offerHolder != null ? offerHolder.getOffer() : null;
        if (potentialOneTimeOffer == null || StringUtils.isNullOrEmpty(potentialOneTimeOffer.getOfferPackage())) {
            return null;
        }

        // An offer whose package the user already holds is not offered again; subscribedProducts
        // must not be null here.
        if (!subscribedProducts.contains(potentialOneTimeOffer.getOfferPackage())) {
            // Offer package is not in the given list; proceed with this offer
            return offerHolder;
        }

        return null;
    }

    public List<String> getOfferProductIds() {
        List<String> productIds = new ArrayList<>();
        // Outside the trial or expired state this returns an empty list, not null.
        if (!SubscriptionUtils.isSubscriptionInTrialOrExpired()) {
            return productIds;
        }

        if (offerKey4 != null && !StringUtils.isNullOrEmpty(offerKey4.getOfferPackage())) {
            productIds.add(offerKey4.getOfferPackage());
        }

        if (offerKey5 != null && !StringUtils.isNullOrEmpty(offerKey5.getOfferPackage())) {
            productIds.add(offerKey5.getOfferPackage());
        }

        return productIds;
    }

    public OneTimeOfferHolder getOneTimeOffer(List<String> subscribedProducts) {
        if (!SubscriptionUtils.isSubscriptionInTrialOrExpired()) {
            return null;
        }

        return selectOfferHolder(subscribedProducts, offerKey4, offerKey5);
    }

    public OneTimeOfferText getOneTimeOfferTexts(OneTimeOffer oneTimeOffer) {
        String lang = LocaleHelper.getLanguage(activity);
        String defaultLang = Language.getDefaultLanguage().getLanguageCode();

        return getOneTimeOfferTexts(oneTimeOffer, lang, defaultLang);
    }

    /**
     * An exact language match is returned at once; otherwise the last text for defaultLang is kept
     * as a fallback. For example, texts en and vi with lang fr and defaultLang en return the en
     * text. If neither language matches, the result is null, and an empty lang is treated as
     * defaultLang.
     */
    public OneTimeOfferText getOneTimeOfferTexts(OneTimeOffer oneTimeOffer, String lang, String defaultLang) {
        if (StringUtils.isNullOrEmpty(lang)) {
            lang = defaultLang;
        }

        OneTimeOfferText offerText = null;
        for (OneTimeOfferText text : oneTimeOffer.getTexts()) {
            if (StringUtils.isNullOrEmpty(text.getLang())) {
                continue;
            }

            if (text.getLang().equalsIgnoreCase(lang)) {
                return text;
            }

            if (text.getLang().equalsIgnoreCase(defaultLang)) {
                offerText = text;
            }
        }

        // Fall back to the default language text
        return offerText;
    }

    /**
     * Pairs the chosen offer with the exit count that triggered it and with the label Key 4 or Key
     * 5 of its Remote Config slot.
     */
    public final static class OneTimeOfferHolder {
        private final int exitCount;
        private final String key;
        private final OneTimeOffer offer;

        OneTimeOfferHolder(int exitCount, String key, OneTimeOffer offer) {
            this.exitCount = exitCount;
            this.key = key;
            this.offer = offer;
        }

        public int getExitCount() {
            return exitCount;
        }

        public String getKey() {
            return key;
        }

        public OneTimeOffer getOffer() {
            return offer;
        }
    }
}
