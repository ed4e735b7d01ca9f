package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the free trial offer applies to the user, and whether that has been checked against the
 * store's purchases yet. A new status is enabled and unchecked, so the first check decides.
 */
public class FreeTrialStatus {

    @SerializedName("enabled")
    private boolean enabled;
    @SerializedName("subscriptions_checked")
    private boolean subscriptionsChecked;

    public FreeTrialStatus() {
        this.enabled = true;
        this.subscriptionsChecked = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSubscriptionsChecked() {
        return subscriptionsChecked;
    }

    public void setSubscriptionsChecked(boolean subscriptionsChecked) {
        this.subscriptionsChecked = subscriptionsChecked;
    }
}
