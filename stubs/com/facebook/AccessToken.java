// Stand-in for the Facebook SDK's AccessToken (Facebook's servers are not here): the signed-in user's
// token, kept in SharedPreferences so that a later launch finds the user signed in, as the SDK does.
package com.facebook;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

public class AccessToken {

    private final String token;
    final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        return token == null ? null : new AccessToken(token, prefs.getString("user_id", null));
    }

    /** Signs the token in (kept across restarts), or out when null. Called by LoginManager. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        SharedPreferences.Editor editor = prefs().edit();
        if (accessToken == null) {
            editor.remove("token").remove("user_id");
        } else {
            editor.putString("token", accessToken.token).putString("user_id", accessToken.userId);
        }
        editor.apply();
    }

    // Where the signed-in account is kept (the app's own preferences file, as the SDK does).
    static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("stubs.facebook", Context.MODE_PRIVATE);
    }
}
