// Stand-in for Firebase Auth (not served here): accounts kept in memory for the process, listeners answered on the main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private final Map<String, FirebaseUser> usersByEmail = new HashMap<>();
    private final Map<String, String> passwordsByEmail = new HashMap<>();
    private final Map<String, FirebaseUser> usersByCredential = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !email.contains("@")) return failure("The email address is badly formatted.");
        String key = email.trim().toLowerCase(Locale.ROOT);
        if (usersByEmail.containsKey(key)) return failure("The email address is already in use by another account.");
        if (password == null || password.length() < 6) return failure("The password must be at least 6 characters long.");
        FirebaseUser user = new FirebaseUser(email.trim());
        usersByEmail.put(key, user);
        passwordsByEmail.put(key, password);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        String key = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        FirebaseUser user = usersByEmail.get(key);
        if (user == null) return failure("There is no user record corresponding to this identifier.");
        if (!passwordsByEmail.get(key).equals(password)) return failure("The password is invalid.");
        return signIn(user);
    }

    /** Signs in the one user for this provider and token, creating it the first time. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Any token is accepted without checking it with the provider, unlike the SDK.
        FirebaseUser user = usersByCredential.computeIfAbsent(
                credential.provider + "\n" + credential.token, k -> new FirebaseUser(null));
        return signIn(user);
    }

    public synchronized void signOut() {
        currentUser = null;
        for (AuthStateListener l : listeners) post(l);
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : listeners) post(l);
        AuthResult result = () -> user;
        // The task is already complete when returned, where the SDK finishes sign-in
        // asynchronously.
        return Tasks.forResult(result);
    }

    private static Task<AuthResult> failure(String message) {
        // Every failure is a plain FirebaseAuthException here; the SDK uses subclasses such as
        // FirebaseAuthUserCollisionException or FirebaseAuthInvalidCredentialsException, with
        // error codes.
        return Tasks.forException(new FirebaseAuthException(message));
    }

    /** Calls the listener on the main looper, unless it was removed by then. */
    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean active;
            synchronized (this) {
                active = listeners.contains(listener);
            }
            if (active) listener.onAuthStateChanged(this);
        });
    }
}
