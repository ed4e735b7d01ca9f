/*
 * Carries a partial account update whose fields map to the JSON keys in the Gson annotations. The
 * full constructor assigns all fourteen fields. Each convenience constructor fills one group
 * (onboarding flag, onboarding score, language profile, firebase token, or the four app
 * identifiers) and passes null for the rest. Under Gson's default settings null fields are left
 * out of the JSON, so each such body sends only its own group.
 */
package us.brinonex.elsa.api.user.server.model.post;

import com.google.gson.annotations.SerializedName;

public class AccountUpgradeBody {

    @SerializedName("username")
    private final String username;
    @SerializedName("email")
    private final String email;
    @SerializedName("password")
    private final String password;
    @SerializedName("new_password")
    private final String newPassword;
    /**
     * The JSON key is native_score even though the field is named onBoardingScore, and the key is
     * what goes on the wire.
     */
    @SerializedName("native_score")
    private final Float onBoardingScore;
    @SerializedName("native_language")
    private final String nativeLanguage;
    @SerializedName("finish_onboard")
    private final Boolean finishOnboard;
    @SerializedName("advertiser_id")
    private final String advertiserId;
    @SerializedName("firebase_token")
    private final String firebaseToken;
    @SerializedName("appsflyer_id")
    private final String appsFlyerId;
    @SerializedName("app_id")
    private final String appId;
    @SerializedName("self_proficiency")
    private final Integer selfProficiency;
    @SerializedName("learning_purpose")
    private final String learningPurpose;
    @SerializedName("learning_commitment")
    private final Integer learningCommitment;

    /**
     * Parameter order differs from field order: learningPurpose comes before learningCommitment,
     * so positional arguments must follow this list.
     */
    public AccountUpgradeBody(String username, String email, String password, String newPassword,
                              Float onBoardingScore, String nativeLanguage, Boolean finishOnboard,
                              String advertiserId, String firebaseToken, String appsFlyerId,
                              String appId, Integer selfProficiency,
                              String learningPurpose,
                              Integer learningCommitment) {
        this.username = username;
        this.email = email;
        this.password = password;
        this.newPassword = newPassword;
        this.onBoardingScore = onBoardingScore;
        this.nativeLanguage = nativeLanguage;
        this.finishOnboard = finishOnboard;
        this.advertiserId = advertiserId;
        this.firebaseToken = firebaseToken;
        this.appsFlyerId = appsFlyerId;
        this.appId = appId;
        this.selfProficiency = selfProficiency;
        this.learningCommitment = learningCommitment;
        this.learningPurpose = learningPurpose;
    }

    /**
     * Sends only finish_onboard. A bare null passed to a one-argument constructor doesn't compile,
     * because the Boolean, Float and String overloads all match, so cast it.
     */
    public AccountUpgradeBody(Boolean finishOnboard) {
        this(null, null, null, null, null, null, finishOnboard, null, null, null, null,
                null, null, null);
    }

    /**
     * Sends only native_score, leaving the language profile fields null.
     */
    public AccountUpgradeBody(Float onBoardingScore) {
        this(null, null, null, null, onBoardingScore, null, null, null, null, null,
                null, null, null, null);
    }

    /**
     * Language profile with a score. It differs from the next constructor only by the Float
     * onBoardingScore in the third position.
     */
    public AccountUpgradeBody(String nativeLanguage, Integer selfProficiency,
                              Float onBoardingScore,
                              String learningPurpose,
                              Integer learningCommitment) {
        this(null, null, null, null, onBoardingScore, nativeLanguage, null, null,
                null, null, null, selfProficiency, learningPurpose, learningCommitment);
    }

    /**
     * Same profile fields as the constructor above, with native_score left null.
     */
    public AccountUpgradeBody(String nativeLanguage, Integer selfProficiency,
                              String learningPurpose,
                              Integer learningCommitment) {
        this(null, null, null, null, null, nativeLanguage, null, null,
                null, null, null, selfProficiency, learningPurpose, learningCommitment);
    }

    /**
     * Sends only firebase_token. A single String picks this overload; the four-String constructor
     * below needs all four.
     */
    public AccountUpgradeBody(String firebaseToken) {
        this(null, null, null, null, null, null, null, null, firebaseToken, null, null,
                null, null, null);
    }

    /**
     * Sets the four identifier fields together, firebase token included; all profile and
     * credential fields stay null.
     */
    public AccountUpgradeBody(String advertiserId, String firebaseToken, String appsFlyerId, String appId) {
        this(null, null, null, null, null, null, null, advertiserId, firebaseToken, appsFlyerId,
                appId, null, null, null);
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppsFlyerId() {
        return appsFlyerId;
    }

    public String getEmail() {
        return email;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public Float getOnBoardingScore() {
        return onBoardingScore;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }
    /**
     * Returns the boxed value, which is null unless a constructor set it. Unboxing that null into
     * a boolean throws NullPointerException.
     */
    public Boolean isFinishOnboard() {
        return finishOnboard;
    }

}
