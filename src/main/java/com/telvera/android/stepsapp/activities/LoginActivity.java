/*
 * Runs sign-in in two stages, with the Facebook SDK first and Firebase Auth second. The login
 * button starts the Facebook flow, whose result arrives through onActivityResult and the
 * callbackManager. On success, firebaseSignIn exchanges the Facebook token for a Firebase
 * credential. On a successful Firebase sign-in, startMain stores the profile id, opens
 * MainActivity and closes this screen. When the screen opens with a Facebook token already
 * present, it skips the button and takes only the missing stage.
 */
package com.telvera.android.stepsapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.telvera.android.stepsapp.R;
import com.telvera.android.stepsapp.Utils;

import java.util.Arrays;

/**
 * The launcher. Signs in with Facebook, then signs in to Firebase with that token, then opens
 * MainActivity. A user already signed in to Facebook goes straight on.
 */
public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.login_activity);

        // The callbacks registered here fire only because onActivityResult forwards results to
        // this manager.
        callbackManager = CallbackManager.Factory.create();
        // Only onSuccess moves on. A cancel just logs, and an error shows a toast, so the user
        // stays here and can tap again.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "facebook:onSuccess");
                firebaseSignIn(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d(TAG, "facebook:onError", error);
                Toast.makeText(LoginActivity.this, "Facebook sign-in failed", Toast.LENGTH_SHORT).show();
            }
        });

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this,
                        Arrays.asList("public_profile", "user_friends"));
            }
        });

        // Already signed in with Facebook: go straight on.
        AccessToken token = AccessToken.getCurrentAccessToken();
        // A Facebook token with a Firebase user skips both sign-ins. A Facebook token without a
        // Firebase user redoes only the Firebase stage. With no token, nothing happens until the
        // button is tapped.
        if (token != null) {
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                startMain();
            } else {
                firebaseSignIn(token);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forward, the Facebook login result would never reach the callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void firebaseSignIn(AccessToken token) {
        Log.d(TAG, "firebaseSignIn");
        // The listener is tied to this activity, so it is not called after the activity has
        // stopped.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential(token.getToken()))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");
                            startMain();
                        } else {
                            Log.d(TAG, "signInWithCredential:failure", task.getException());
                            // On failure the screen stays open, and the next attempt starts again
                            // from the Facebook button.
                            Toast.makeText(LoginActivity.this, "Sign-in failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * This reads the current Facebook token again, which is set on every path that reaches here,
     * because each path starts from a Facebook token.
     */
    private void startMain() {
        // The background step jobs fall back to this id when no Facebook profile is loaded.
        Utils.putValue(this, "profileID", AccessToken.getCurrentAccessToken().getUserId());
        startActivity(new Intent(this, MainActivity.class));
        // Finishing means the back button from MainActivity does not return to the login screen.
        finish();
    }
}
