// Stand-in for Firebase Cloud Messaging (a host of this project: its tokens come from Google Play
// services and Google's servers). It makes one random registration token and keeps it. Only the
// members that the push-notification manager calls.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** With auto-init on, the token is made at once, as the real service does when the app starts. */
    public void setAutoInitEnabled(boolean enable) {
        if (enable) {
            makeToken();
        }
    }

    public Task<String> getToken() {
        return new Task<>(makeToken(), null);
    }

    private synchronized String makeToken() {
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
