// Stand-in for the push-token service's client (not the real one): the service cannot be reached
// here, so the token is made locally, random and the same for the life of the process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/**
 * One random token, made when the class loads and returned by every getToken call in the process,
 * always in a successful task; the real client fetches its token from the service.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<>(token);
    }
}
