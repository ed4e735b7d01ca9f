// Stand-in for the Facebook SDK's FacebookException.
package com.facebook;

/**
 * Unlike the Facebook SDK's class, this stub has no Throwable-only constructor and no
 * format-and-arguments constructor.
 */
public class FacebookException extends RuntimeException {

    public FacebookException() {
        super();
    }

    public FacebookException(String message) {
        super(message);
    }

    public FacebookException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
