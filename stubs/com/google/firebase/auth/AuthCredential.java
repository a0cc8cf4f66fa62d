// Stand-in for Firebase Authentication's AuthCredential (not served here): holds the provider's
// access token.
package com.google.firebase.auth;

public class AuthCredential {

    final String token;

    AuthCredential(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "AuthCredential{provider=facebook.com}";
    }
}
