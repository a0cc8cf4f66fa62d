// Stand-in for Firebase Authentication (not served here): signing in with a Facebook credential
// gives a user whose uid follows from the access token; the signed-in uid is kept in
// SharedPreferences (only there) so it survives a restart, as Firebase's own sign-in does.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;
    private final Application app = ActivityThread.currentApplication();
    private final List<AuthStateListener> listeners = new ArrayList<>();

    private FirebaseAuth() {
    }

    /** One per app process (a new Application, as each Robolectric test makes, gets a new one). */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null || instance.app != ActivityThread.currentApplication()) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        String uid = prefs().getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = new FirebaseUser(uidFor(credential.token));
        prefs().edit().putString("uid", user.getUid()).apply();
        tellListeners();
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        result.setResult(new AuthResult(user));
        return result.getTask();
    }

    public void signOut() {
        prefs().edit().remove("uid").apply();
        tellListeners();
    }

    /** Told at once of the current state, and again on every sign-in and sign-out (on the main thread). */
    public void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** An ID token for the signed-in user (the app only logs it); fails when nobody is signed in. */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> result = new TaskCompletionSource<>();
        FirebaseUser user = getCurrentUser();
        if (user == null) result.setException(new IllegalStateException("No user is signed in"));
        else result.setResult(new GetTokenResult("token-" + user.getUid()));
        return result.getTask();
    }

    private void tellListeners() {
        for (AuthStateListener l : new ArrayList<>(listeners)) post(l);
    }

    private void post(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    /** The same token always gives the same uid: 28 hex digits of its SHA-256, Firebase's uid length. */
    private static String uidFor(String token) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash)).substring(0, 28);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("stubs.firebase.auth", 0);
    }
}
