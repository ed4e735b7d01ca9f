package us.brinonex.elsa.prefs.model;

import com.google.gson.annotations.SerializedName;

import us.brinonex.elsa.utils.StringUtils;

/**
 * State of the home screen invite friend popup: whether the user counts as a day-0 user (null
 * until decided), the first day it could be shown, the day it was last shown and checked, how
 * often "later" was pressed, and whether it is disabled for good.
 */
public class InviteFriendReferralStatus {

    @SerializedName("user_id")
    private String userId;
    @SerializedName("d0_user")
    private Boolean d0User;
    @SerializedName("first_day")
    private long firstDay;
    @SerializedName("last_checked_day")
    private long lastCheckedDay;
    @SerializedName("popup_shown_day")
    private String popupShownDay;
    @SerializedName("later_click_count")
    private int laterClickCount;
    @SerializedName("disabled")
    private boolean disabled;

    public InviteFriendReferralStatus() {
        this.userId = "";
        this.popupShownDay = "";
    }

    public String getUserId() {
        return userId;
    }

    public Boolean isD0User() {
        return d0User;
    }

    public void setD0User(Boolean d0User) {
        this.d0User = d0User;
    }

    public long getFirstDay() {
        return firstDay;
    }

    public void setFirstDay(long firstDay) {
        this.firstDay = firstDay;
    }

    public long getLastCheckedDay() {
        return lastCheckedDay;
    }

    public void setLastCheckedDay(long lastCheckedDay) {
        this.lastCheckedDay = lastCheckedDay;
    }

    public String getPopupShownDay() {
        return popupShownDay;
    }

    public void setPopupShownDay(String popupShownDay) {
        this.popupShownDay = popupShownDay;
    }

    public int getLaterClickCount() {
        return laterClickCount;
    }

    public void setLaterClickCount(int laterClickCount) {
        this.laterClickCount = laterClickCount;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * True once the popup has been shown on some day.
     */
    public boolean isShown() {
        return !StringUtils.isNullOrEmpty(popupShownDay);
    }
}
