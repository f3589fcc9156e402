// Stand-in for the SocialAuth Android SocialAuthListener: the result of an async adapter call.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T result);

    void onError(SocialAuthError error);
}
