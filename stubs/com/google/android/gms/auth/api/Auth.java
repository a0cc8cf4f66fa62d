// Stand-in for play-services-auth's Auth: the sign-in API names a GoogleApiClient is built with,
// and GoogleSignInApi, whose sign-in intent GoogleSignIn.getSignedInAccountFromIntent answers.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

    public static final GoogleApiClient.Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API =
            new GoogleApiClient.Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleApiClient.Api<Void> CREDENTIALS_API = new GoogleApiClient.Api<>("Auth.CREDENTIALS_API");
    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

    private Auth() {
    }
}
