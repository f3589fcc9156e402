// Stand-in for the SocialAuth Android SocialAuthAdapter: signs in at once without a dialog,
// gives a fixed profile whose picture is served by stubs/WhootinServer.java, and accepts
// uploads locally. Callbacks run synchronously on the caller's thread.
package org.brickred.socialauth.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.brickred.socialauth.Profile;

public class SocialAuthAdapter {
    public enum Provider {
        FACEBOOK, TWITTER, INSTAGRAM;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final DialogListener listener;
    private Provider current;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addCallBack(Provider provider, String callbackUrl) {
    }

    public void authorize(Context context, Provider provider) {
        current = provider;
        Bundle values = new Bundle();
        values.putString("provider", provider.toString());
        listener.onComplete(values);
    }

    public void getUserProfileAsync(SocialAuthListener<Profile> listener) {
        if (current == null) {
            listener.onError(new SocialAuthError("Not signed in", null));
            return;
        }
        String name = current.toString();
        Profile profile = new Profile();
        profile.setProviderId(name);
        profile.setValidatedId(name + "-user");
        profile.setFirstName(name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1));
        profile.setLastName("User");
        profile.setFullName(profile.getFirstName() + " User");
        profile.setDisplayName(name + "user");
        profile.setEmail(name + "user@example.com");
        profile.setProfileImageURL("http://localhost/avatars/" + name + ".png");
        listener.onExecute(name, profile);
    }

    public void uploadImageAsync(String message, String fileName, Bitmap bitmap, int quality,
            SocialAuthListener<Integer> listener) {
        if (current == null || bitmap == null) {
            listener.onError(new SocialAuthError(current == null ? "Not signed in" : "No image", null));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, quality, out)) {
                listener.onError(new SocialAuthError("Could not encode " + fileName, null));
                return;
            }
        } catch (RuntimeException e) {
            listener.onError(new SocialAuthError("Could not encode " + fileName, e));
            return;
        }
        listener.onExecute(current.toString(), 200);
    }

    public void signOut(Context context, String providerName) {
        if (current != null && current.toString().equals(providerName)) {
            current = null;
        }
    }
}
