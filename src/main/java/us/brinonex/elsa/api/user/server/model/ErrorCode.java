/*
 * Holds the user API's error codes as integer constants.
 */
package us.brinonex.elsa.api.user.server.model;

// API error code
public class ErrorCode {

    /**
     * Shares the value 404 with NOT_FOUND, so a check against either constant also matches the
     * other.
     */
    public static final int USERNAME_PASSWORD_NOT_MATCH = 404;
    public static final int ACCOUNT_ALREADY_LINKED = 409;
    public static final int PASSWORD_INCORRECT = 401;
    public static final int NOT_FOUND = 404;
    public static final int FORBIDDEN = 403;
    public static final int TO_MANY_REQUESTS = 429;
    public static final int LOGIN_PARAMETERS_NOT_VALID = 400;
    public static final int INTERNAL_SERVER_ERROR = 500;

}
