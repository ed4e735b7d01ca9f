/*
 * Holds a user's profile as plain fields with getters. Identity, referral, location and preference
 * fields are final. Name, language, native score, onboarding and import flags, free trial, email,
 * type, learning commitment and creation timestamp can change through setters. getDummyProfile
 * builds a placeholder profile, and getRegistrationDate falls back to the free-trial value when no
 * registration date is stored.
 */
package us.brinonex.elsa.user;

import us.brinonex.elsa.utils.StringUtils;

public class UserProfile {

    /**
     * Final and set once in the constructor; cleanup code compares it with a requested ID to
     * decide whether stored data belongs to another user.
     */
    private final String userId;
    private String username;
    private String nativeLanguage;
    /**
     * A value of -1 marks the dummy profile rather than a real score.
     */
    private float nativeScore;
    private boolean finishOnboard;
    private boolean importedFromParse;
    private String freeTrial;
    private final boolean nativeStrictness;
    private final boolean acceptNotifications;
    private final boolean acceptEmails;
    private String email;
    /**
     * May be null, as in the dummy profile; getUserType returns it unchanged.
     */
    private UserProfileType userProfileType;
    private final boolean isReferral;
    private final String referredBy;
    private final String location;
    /**
     * The dummy profile sets this true.
     */
    private final boolean bootstrap;
    /**
     * May be empty, in which case getRegistrationDate returns freeTrial instead.
     */
    private final String registrationDate;
    /**
     * The dummy profile sets this to -1.
     */
    private final int selfProficiency;
    private int learningCommitment;
    private final String learningPurpose;

    // Timestamp at the time of profile creation.
    private long userCreationTimeStamp;

    /**
     * userCreationTimeStamp is not a parameter. It stays 0 until setUserCreationTimeStamp is
     * called.
     */
    public UserProfile(String userId, String username, String nativeLanguage, float nativeScore,
                       boolean finishOnboard, boolean importedFromParse, String freeTrial,
                       boolean nativeStrictness, boolean acceptNotifications, boolean acceptEmails,
                       String email, UserProfileType userProfileType, boolean isReferral,
                       String referredBy, String location, boolean bootstrap, String registrationDate,
                       int selfProficiency, int learningCommitment, String learningPurpose) {

        this.userId = userId;
        this.username = username;
        this.nativeLanguage = nativeLanguage;
        this.nativeScore = nativeScore;
        this.finishOnboard = finishOnboard;
        this.importedFromParse = importedFromParse;
        this.freeTrial = freeTrial;
        this.nativeStrictness = nativeStrictness;
        this.acceptNotifications = acceptNotifications;
        this.acceptEmails = acceptEmails;
        this.email = email;
        this.userProfileType = userProfileType;
        this.isReferral = isReferral;
        this.referredBy = referredBy;
        this.location = location;
        this.bootstrap = bootstrap;
        this.registrationDate = registrationDate;
        this.selfProficiency = selfProficiency;
        this.learningCommitment = learningCommitment;
        this.learningPurpose = learningPurpose;
    }

    /**
     * A null or empty ID becomes "". Example: getDummyProfile(null) gives user ID "", native score
     * -1, self proficiency -1, learning commitment -1, bootstrap true, a null user type and empty
     * strings for all text fields.
     */
    public static UserProfile getDummyProfile(String userId) {
        return new UserProfile(StringUtils.isNullOrEmpty(userId) ? "" : userId,
                "", "", -1, false, false, "", false, false, false,
                "", null, false, "", "", true, "",
                -1, -1, "");
    }

    public String getEmail() {
        return email;
    }

    public String getFreeTrial() {
        return freeTrial;
    }

    public int getLearningCommitment() {
        return learningCommitment;
    }

    public String getLearningPurpose() {
        return learningPurpose;
    }

    public String getLocation() {
        return location;
    }

    public String getNativeLanguage() {
        return nativeLanguage;
    }

    public float getNativeScore() {
        return nativeScore;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public String getRegistrationDate() {
        // Example: with registrationDate "" and freeTrial "x", this returns "x". When the
        // registration date is non-empty it wins regardless of freeTrial.
        return !StringUtils.isNullOrEmpty(registrationDate) ? registrationDate : freeTrial;
    }

    public int getSelfProficiency() {
        return selfProficiency;
    }

    public long getUserCreationTimeStamp() {
        return userCreationTimeStamp;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Returns null for the dummy profile, so callers must handle a missing type.
     */
    public UserProfileType getUserType() {
        return userProfileType;
    }

    public String getUsername() {
        return username;
    }

    public boolean isAcceptEmails() {
        return acceptEmails;
    }

    public boolean isAcceptNotifications() {
        return acceptNotifications;
    }

    public boolean isBootstrap() {
        return bootstrap;
    }

    public boolean isFinishOnboard() {
        return finishOnboard;
    }

    public boolean isImportedFromParse() {
        return importedFromParse;
    }

    public boolean isNativeStrictness() {
        return nativeStrictness;
    }

    public boolean isReferral() {
        return isReferral;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFinishOnboard(boolean finishOnboard) {
        this.finishOnboard = finishOnboard;
    }

    public void setFreeTrial(String freeTrial) {
        this.freeTrial = freeTrial;
    }

    public void setImportedFromParse(boolean importedFromParse) {
        this.importedFromParse = importedFromParse;
    }

    public void setLearningCommitment(int learningCommitment) {
        this.learningCommitment = learningCommitment;
    }

    public void setNativeLanguage(String language) {
        this.nativeLanguage = language;
    }

    public void setNativeScore(float score) {
        this.nativeScore = score;
    }

    /**
     * The only way to set the timestamp, since the constructor leaves it at 0.
     */
    public void setUserCreationTimeStamp(long userCreationTimeStamp) {
        this.userCreationTimeStamp = userCreationTimeStamp;
    }

    public void setUserType(UserProfileType userProfileType) {
        this.userProfileType = userProfileType;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
