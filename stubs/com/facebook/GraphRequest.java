// Stand-in for the Facebook SDK's GraphRequest (Facebook's servers are not here): answers
// "/<id>/friends" for the signed-in account with {data:[{id, name}]} taken from the account file
// that the setting stubs.facebook.account names. Other paths, another user's id or a token that is
// not that account's get a response without a JSON object.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.util.Scanner;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, callback);
    }

    /** The answer reaches the callback on the main thread. */
    public void executeAsync() {
        JSONObject answer = null;
        try {
            JSONObject account = readAccount();
            if (accessToken != null && accessToken.getToken().equals(account.getString("token"))
                    && graphPath.equals("/" + account.getString("id") + "/friends")) {
                answer = new JSONObject().put("data", account.getJSONArray("friends"));
            }
        } catch (Exception e) {
            answer = null;
        }
        final GraphResponse response = new GraphResponse(answer);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private static JSONObject readAccount() throws Exception {
        try (Scanner in = new Scanner(new File(System.getProperty("stubs.facebook.account")), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
