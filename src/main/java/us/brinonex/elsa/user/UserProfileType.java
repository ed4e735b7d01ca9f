package us.brinonex.elsa.user;

/**
 * Specifies the user type.
 */
public enum UserProfileType {
    FACEBOOK_USER,
    GOOGLE_PLUS_USER,
    EMAIL_USER,
    HOST_USER,
    GUEST_USER
}
