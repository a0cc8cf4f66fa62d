// Stand-in for play-services-auth's GoogleSignInApi: the intent that starts a Google sign-in. The
// Play services sign-in screen is not here; the run answers the activity result, and
// GoogleSignIn.getSignedInAccountFromIntent then signs in the account of stubs.google.account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(GoogleSignIn.SIGN_IN_ACTION);
    }
}
