/*
 * The account record Gson builds from a login reply or the account endpoint; every field is final
 * and read through a getter, with no setters and no derived values. Each Java name maps to a
 * snake_case key through @SerializedName, and for is_referral and is_host the "is_" prefix is
 * dropped, giving referral and host. Getter names are mixed: most booleans use isX, but
 * nativeStrictness, acceptNotifications and acceptEmails use getX.
 */
package us.brinonex.elsa.api.user.server.model.receive;

import com.google.gson.annotations.SerializedName;

/**
 * The user's account as the server returns it on login and from GET v1/account. selfProficiency and
 * learningCommitment are null when the user never answered them.
 */
public class Profile {

    @SerializedName("user_id")
    private final String userId;
    @SerializedName("username")
    private final String username;
    @SerializedName("email")
    private final String email;
    @SerializedName("native_language")
    private final String nativeLanguage;
    /**
     * nativeScore is a primitive float, so an absent native_score reads as 0.0 and cannot be told
     * from a real zero.
     */
    @SerializedName("native_score")
    private final float nativeScore;
    /**
     * The boolean flags are primitives and read false when their key is absent, so an unset flag
     * and an explicit false look the same.
     */
    @SerializedName("finish_onboard")
    private final boolean finishOnboard;
    @SerializedName("imported_from_parse")
    private final boolean importedFromParse;
    /**
     * freeTrial is kept as the raw string the server sends; no parsing into a date or a boolean
     * happens here.
     */
    @SerializedName("free_trial")
    private final String freeTrial;
    @SerializedName("native_strictness")
    private final boolean nativeStrictness;
    @SerializedName("accept_notifications")
    private final boolean acceptNotifications;
    @SerializedName("accept_emails")
    private final boolean acceptEmails;
    @SerializedName("is_referral")
    private final boolean referral;
    /**
     * referredBy is a string next to the boolean referral; nothing here keeps the two consistent,
     * so read each as the server sent it.
     */
    @SerializedName("referred_by")
    private final String referredBy;
    @SerializedName("location")
    private final String location;
    @SerializedName("bootstrap")
    private final boolean bootstrap;
    /**
     * registrationDate stays a string; any date parsing is left to the caller.
     */
    @SerializedName("registration_date")
    private final String registrationDate;
    /**
     * Boxed Integer, unlike the primitive nativeScore, lets null stand for a missing answer apart
     * from a real 0.
     */
    @SerializedName("self_proficiency")
    private final Integer selfProficiency;
    @SerializedName("learning_commitment")
    private final Integer learningCommitment;
    @SerializedName("learning_purpose")
    private final String learningPurpose;
    @SerializedName("is_host")
    private final boolean host;

    /**
     * The constructor takes all twenty values in field order; with eight booleans spread among the
     * positional arguments, a swapped pair still compiles, so match each argument to its field.
     */
    public Profile(String userId, String username, String email, String nativeLanguage, float nativeScore,
                   boolean finishOnboard, boolean importedFromParse, String freeTrial,
                   boolean nativeStrictness, boolean acceptNotifications, boolean acceptEmails,
                   boolean referral, String referredBy, String location, boolean bootstrap,
                   String registrationDate, Integer selfProficiency, Integer learningCommitment,
                   String learningPurpose, boolean host) {
        this.userId = userId;
        this.username = username;
        this.email = email;
        this.nativeLanguage = nativeLanguage;
        this.nativeScore = nativeScore;
        this.finishOnboard = finishOnboard;
        this.importedFromParse = importedFromParse;
        this.freeTrial = freeTrial;
        this.nativeStrictness = nativeStrictness;
        this.acceptNotifications = acceptNotifications;
        this.acceptEmails = acceptEmails;
        this.referral = referral;
        this.referredBy = referredBy;
        this.location = location;
        this.bootstrap = bootstrap;
        this.registrationDate = registrationDate;
        this.selfProficiency = selfProficiency;
        this.learningCommitment = learningCommitment;
        this.learningPurpose = learningPurpose;
        this.host = host;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public float getNativeScore() {
        return nativeScore;
    }

    public boolean isFinishOnboard() {
        return finishOnboard;
    }

    public boolean isImportedFromParse() {
        return importedFromParse;
    }

    public String getFreeTrial() {
        return freeTrial;
    }

    public boolean getNativeStrictness() {
        return nativeStrictness;
    }

    public boolean getAcceptNotifications() {
        return acceptNotifications;
    }

    public boolean getAcceptEmails() {
        return acceptEmails;
    }

    public boolean isReferral() {
        return referral;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public String getLocation() {
        return location;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

    public String getRegistrationDate() {
        return registrationDate;
    }

    public Integer getSelfProficiency() {
        return selfProficiency;
    }

    public Integer getLearningCommitment() {
        return learningCommitment;
    }

    public String getLearningPurpose() {
        return learningPurpose;
    }

    public boolean isHost() {
        return host;
    }
}
