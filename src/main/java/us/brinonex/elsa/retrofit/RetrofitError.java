/*
 * Error body shape that Gson fills from failed replies: an HTTP status code and the back-end
 * message.
 */
package us.brinonex.elsa.retrofit;

public class RetrofitError {
    //status code
    private final int statusCode;
    //message provided by the back-end
    private final String message;

    public RetrofitError(int status, String message) {
        this.statusCode = status;
        this.message = message;
    }

    public String message() {
        return message;
    }

    public int status() {
        return statusCode;
    }
}
