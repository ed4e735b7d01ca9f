/*
 * Collects account registration fields for one of three sign-up paths. Every public constructor
 * funnels into the private full constructor and passes null for whatever its path does not use.
 * Only password and facebookToken can change after construction, through their setters; every
 * other field is final.
 */
package us.brinonex.elsa.api.user.server.model.post;

public class AccountRegBody {
    private final String username;
    private final String email;
    private String facebookToken;
    private final String nativeLanguage;
    private final Float nativeScore;
    private final String type;
    private String password;
    private final boolean finishOnboard;
    private final String referral;
    private final String deviceId;
    private final Integer selfProficiency;
    private final Integer learningCommitment;
    private final String learningPurpose;

    /**
     * This is the only place fields are assigned. nativeScore, selfProficiency and
     * learningCommitment are boxed so callers can pass null. Arguments must follow this parameter
     * order, in which learningPurpose comes before learningCommitment.
     */
    private AccountRegBody(String type, String username, String nativeLanguage, Float nativeScore,
                           String email, String password, String facebookToken, boolean finishOnboard,
                           String referral, String deviceId, Integer selfProficiency,
                           String learningPurpose,
                           Integer learningCommitment) {
        this.type = type;
        this.nativeLanguage = nativeLanguage;
        this.nativeScore = nativeScore;
        this.username = username;
        this.email = email;
        this.password = password;
        this.facebookToken = facebookToken;
        this.finishOnboard = finishOnboard;
        this.referral = referral;
        this.deviceId = deviceId;
        this.selfProficiency = selfProficiency;
        this.learningCommitment = learningCommitment;
        this.learningPurpose = learningPurpose;
    }

    // Regular register
    public AccountRegBody(String type, String username, String nativeLanguage,
                          Float nativeScore, String email, String password, boolean finishOnboard,
                          String referral, String deviceId, Integer selfProficiency,
                          String learningPurpose,
                          Integer learningCommitment) {
        // Password sign-up: facebookToken is forced to null, and everything else passes through
        // unchanged.
        this(type, username, nativeLanguage, nativeScore, email, password, null, finishOnboard,
                referral, deviceId, selfProficiency, learningPurpose, learningCommitment);
    }

    // Facebook register
    public AccountRegBody(String type, String username, String nativeLanguage, Float nativeScore,
                          String facebookToken, boolean finishOnboard, String referral,
                          String deviceId, Integer selfProficiency,
                          String learningPurpose,
                          Integer learningCommitment) {
        // Facebook sign-up: email and password are forced to null and the token is kept.
        this(type, username, nativeLanguage, nativeScore, null, null, facebookToken,
                finishOnboard, referral, deviceId, selfProficiency, learningPurpose, learningCommitment);
    }

    /**
     * Minimal sign-up with only type, username, email and password. finishOnboard becomes false
     * and every other field null.
     */
    public AccountRegBody(String type, String username, String email, String password) {
        this(type, username, null, null, email, password, null, false,
                null, null, null, null, null);
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Along with setPassword, this is the only way to change a field once the body exists.
     */
    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
