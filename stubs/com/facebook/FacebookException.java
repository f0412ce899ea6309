/* Stand-in for the Facebook SDK's FacebookException: the error its sign-in, dialogs and requests report. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
