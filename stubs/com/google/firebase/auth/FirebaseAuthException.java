// Stand-in for Firebase Auth (not served here): a failed sign-in or sign-up, with its message.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    /**
     * Takes only a message, while Firebase's constructor also takes an error code.
     */
    public FirebaseAuthException(String message) {
        super(message);
    }
}
