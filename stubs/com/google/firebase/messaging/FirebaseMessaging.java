// Stands in for Firebase Messaging (com.google.firebase.messaging, not served here), as the app calls it.
// There is no token here; deleteToken counts its calls in deleteTokenCalls for tests to read.
package com.google.firebase.messaging;

public final class FirebaseMessaging {
    public static int deleteTokenCalls = 0;

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void deleteToken() {
        deleteTokenCalls++;
    }
}
