/*
 * A user profile for accounts signed in through Facebook: it passes all shared fields to
 * UserProfile and also keeps the Facebook id, name, gender and profile link.
 */
package us.brinonex.elsa.user;

public class FacebookUserProfile extends UserProfile {

    private final String facebookId;
    private final String facebookName;
    private final String link; /* Facebook profile link. */
    private final String gender;

    /**
     * userType is passed through unchanged rather than forced. AccountHelper casts any profile of
     * type FACEBOOK_USER to this class, so such profiles must be created here.
     */
    public FacebookUserProfile(String userId, String username, String email, float averageScore, boolean newUser,
                               boolean isTrialUser, String nativeLanguage, boolean freeSubscriptionUser,
                               boolean emailVerified, boolean phoneVerified, String country,
                               UserProfileType userType, boolean isPasswordAvailable,
                               String firstName, String lastName, boolean isDeleted,
                               String profileImageUrl, String facebookName, String facebookId,
                               String gender, String link, int level, int crystals,
                               String timezone) {
        super(userId, username, email, averageScore, newUser, isTrialUser, nativeLanguage, freeSubscriptionUser,
                emailVerified, phoneVerified, country, userType, isPasswordAvailable, firstName, lastName,
                isDeleted, profileImageUrl, level, crystals, timezone);
        this.facebookName = facebookName;
        this.facebookId = facebookId;
        this.gender = gender;
        this.link = link;
    }

    /**
     * Only the id and name have getters; AccountHelper sends them as facebook_id and
     * facebook_name.
     */
    public String getFacebookId() {
        return facebookId;
    }

    public String getFacebookName() {
        return facebookName;
    }
}
