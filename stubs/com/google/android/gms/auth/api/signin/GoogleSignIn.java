// Stand-in for play-services-auth's GoogleSignIn (the Play services app is not here). There is no
// account until a sign-in result has been handled: getSignedInAccountFromIntent signs in the account
// of the file that the setting stubs.google.account names ({"email", "name"}). The account and the
// Fit data types it granted are kept in SharedPreferences, so a later launch finds it signed in.
// requestPermissions grants the FitnessOptions' types at once (no consent screen here) and starts the
// consent intent for result, so the caller's onActivityResult runs when the run answers it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.File;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public final class GoogleSignIn {

    static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = prefs();
        String email = prefs.getString("email", null);
        if (email == null) return null;
        return new GoogleSignInAccount(email, prefs.getString("name", null),
                new HashSet<>(prefs.getStringSet("granted", new HashSet<String>())));
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        try {
            JSONObject account;
            try (Scanner in = new Scanner(new File(System.getProperty("stubs.google.account")), "UTF-8")) {
                account = new JSONObject(in.useDelimiter("\\A").next());
            }
            String email = account.getString("email");
            String name = account.getString("name");
            prefs().edit().putString("email", email).putString("name", name).remove("granted").apply();
            return Tasks.forResult(new GoogleSignInAccount(email, name, new HashSet<String>()));
        } catch (Exception e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR,
                    "stubs.google.account names no readable account file: " + e)));
        }
    }

    public static boolean hasPermissions(GoogleSignInAccount account, FitnessOptions options) {
        return account != null && account.grantedTypes.containsAll(options.dataTypeNames());
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          FitnessOptions options) {
        Set<String> granted = new HashSet<>(prefs().getStringSet("granted", new HashSet<String>()));
        granted.addAll(options.dataTypeNames());
        prefs().edit().putStringSet("granted", granted).apply();
        account.grantedTypes.addAll(options.dataTypeNames());
        activity.startActivityForResult(new Intent(SIGN_IN_ACTION), requestCode);
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("stubs.google.signin", Context.MODE_PRIVATE);
    }
}
