// Stand-in for play-services-auth's GoogleSignInAccount: the signed-in Google account (from the file
// that stubs.google.account names) and the Fit data types it has granted access to.
package com.google.android.gms.auth.api.signin;

import java.util.Set;

public class GoogleSignInAccount {

    private final String email;
    private final String displayName;
    final Set<String> grantedTypes;

    GoogleSignInAccount(String email, String displayName, Set<String> grantedTypes) {
        this.email = email;
        this.displayName = displayName;
        this.grantedTypes = grantedTypes;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }
}
