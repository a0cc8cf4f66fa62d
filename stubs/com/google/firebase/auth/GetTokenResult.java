// Stand-in for Firebase Authentication's GetTokenResult (not served here): what getAccessToken
// gives; the app only logs the task.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
