/*
 * In-memory flags and timings for one run of the app, shared through
 * GlobalContext.RUN_TIME_CONFIG. ElsaApplication.onCreate binds a fresh instance there, so nothing
 * here survives a process restart. Callers record one-time UI events through the on... methods and
 * query them through the matching getters. The plain setters cover values that can be set either
 * way.
 */
package us.brinonex.elsa.global;

public class RunTimeConfig {

    /**
     * Every boolean starts false. The four flags set by the on... methods have no path back to
     * false in this class, so each of those events is recorded at most once per instance.
     */
    private boolean networkInfoPopupShown = false;
    private boolean versionUpgradePopupShown = false;
    private boolean firstTimeRun = false;
    private boolean expireAlertDialogShown = false;
    private boolean appOpenEventTracked = false;
    /**
     * These two have no initializer, so they start false like the others and change only through
     * their setters.
     */
    private boolean appOpenIntonationPopupShow;
    private boolean appOpenLinkagePopupShow;
    private boolean onBoardingV3 = false;
    private boolean onBoardingFlagUpdated = false;
    /**
     * Starts as the string "2" and changes only through setOnBoardingVersion.
     */
    private String onBoardingVersion = "2";

    /**
     * Both timings default to 0 and change only through their setters, which store the given value
     * without any conversion.
     */
    private long appLaunchStartTimeMillis = 0;
    private long contentDownloadTimeMillis = 0;

    public long getAppLaunchStartTimeMillis() {
        return appLaunchStartTimeMillis;
    }

    public long getContentDownloadTimeMillis() {
        return contentDownloadTimeMillis;
    }

    public String getOnBoardingVersion() {
        return onBoardingVersion;
    }

    public boolean isAppOpenEventTracked() {
        return appOpenEventTracked;
    }

    public boolean isAppOpenIntonationPopupShow() {
        return appOpenIntonationPopupShow;
    }

    public boolean isAppOpenLinkagePopupShow() {
        return appOpenLinkagePopupShow;
    }

    public boolean isExpireAlertDialogShown() {
        return expireAlertDialogShown;
    }

    public boolean isFirstTimeRun() {
        return firstTimeRun;
    }

    public boolean isNetworkInfoPopupShown() {
        return networkInfoPopupShown;
    }

    public boolean isOnBoardingFlagUpdated() {
        return onBoardingFlagUpdated;
    }

    public boolean isOnBoardingV3() {
        return onBoardingV3;
    }

    public boolean isVersionUpgradePopupShown() {
        return versionUpgradePopupShown;
    }

    public void onExpireAlertDilaogShown() {
        this.expireAlertDialogShown = true;
    }

    public void onFirstTimeRun() {
        this.firstTimeRun = true;
    }

    public void onNetworkInfoPopupShown() {
        this.networkInfoPopupShown = true;
    }

    public void onVersionUpgradePopupShown() {
        this.versionUpgradePopupShown = true;
    }

    public void setAppLaunchStartTimeMillis(long appLaunchStartTimeMillis) {
        this.appLaunchStartTimeMillis = appLaunchStartTimeMillis;
    }

    public void setAppOpenEventTracked(boolean value) {
        this.appOpenEventTracked = value;
    }

    public void setAppOpenIntonationPopupShow(boolean appOpenIntonationPopupShow) {
        this.appOpenIntonationPopupShow = appOpenIntonationPopupShow;
    }

    public void setAppOpenLinkagePopupShow(boolean appOpenLinkagePopupShow) {
        this.appOpenLinkagePopupShow = appOpenLinkagePopupShow;
    }

    public void setContentDownloadTimeMillis(long contentDownloadTimeMillis) {
        this.contentDownloadTimeMillis = contentDownloadTimeMillis;
    }

    public void setOnBoardingFlagUpdated(boolean onBoardingFlagUpdated) {
        this.onBoardingFlagUpdated = onBoardingFlagUpdated;
    }

    public void setOnBoardingVersion(String onBoardingVersion) {
        this.onBoardingVersion = onBoardingVersion;
    }
}
