// Stand-in for Firebase Cloud Messaging's entry point (a push service; not on Maven Central):
// the registration token is made once for this install of the app.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // Already complete here, unlike Firebase, whose token task finishes later.
        return new Task<>(token, null);
    }
}
