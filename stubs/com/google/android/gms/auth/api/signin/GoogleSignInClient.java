// Stand-in for play-services-auth's GoogleSignInClient: the app builds one but calls none of its
// members (it signs in through Auth.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {

    GoogleSignInClient() {
    }
}
