package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * How many times the user left the upgrade screen, and how many times each one-time offer
 * package was shown.
 */
public class OneTimeOfferTracker {

    @SerializedName("exit_count")
    private final int exitCount;
    @SerializedName("offer_shown_count")
    private final Map<String, Integer> offerShownCount;

    public OneTimeOfferTracker(int exitCount, Map<String, Integer> offerShownCount) {
        this.exitCount = exitCount;
        this.offerShownCount = offerShownCount;
    }

    public static OneTimeOfferTracker getDefault() {
        return new OneTimeOfferTracker(0, new HashMap<>());
    }

    public int getExitCount() {
        return exitCount;
    }

    public Map<String, Integer> getOfferShownCount() {
        return offerShownCount;
    }
}
