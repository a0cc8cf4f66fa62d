// Stand-in for the Facebook SDK's LoginManager (Facebook's servers are not here): signing in signs
// in the account of the file that the setting stubs.facebook.account names (id, name, first_name,
// last_name, token), keeps it across restarts and tells the registered callback on the main thread.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import org.json.JSONObject;

import java.io.File;
import java.util.Collection;
import java.util.Scanner;

/**
 * Unlike the SDK, this stub opens no login screen and asks for none of the requested permissions;
 * it ignores the activity, permissions and CallbackManager, and posts the result straight to the
 * registered callback instead of through the CallbackManager's onActivityResult.
 */
public class LoginManager {

    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = this.callback;
        Runnable outcome;
        try {
            JSONObject account;
            String path = System.getProperty("stubs.facebook.account");
            try (Scanner in = new Scanner(new File(path), "UTF-8")) {
                account = new JSONObject(in.useDelimiter("\\A").next());
            }
            final AccessToken token = new AccessToken(account.getString("token"), account.getString("id"));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(account.getString("id"), account.getString("first_name"),
                    account.getString("last_name"), account.getString("name")));
            outcome = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onSuccess(new LoginResult(token));
                }
            };
        } catch (Exception e) {
            final FacebookException error = new FacebookException(
                    "stubs.facebook.account names no readable account file: " + e);
            outcome = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.onError(error);
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(outcome);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
