// Stand-in for the SocialAuth Android SocialAuthError: a message and an optional cause.
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
