/*
 * Holds the user API's successful result codes as integer constants.
 */
package us.brinonex.elsa.api.user.server.model;

// API result code
public class ResultCode {

    public static final int LOGIN_ACCEPTED = 200;
    public static final int SUCCESFULLY_REGISTERED = 201;

}
