// Stand-in for play-services-location's ActivityRecognition (the Play services app is not here):
// the API name a GoogleApiClient is built with and the client that accepts update requests.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

public final class ActivityRecognition {

    public static final GoogleApiClient.Api<Void> API = new GoogleApiClient.Api<>("ActivityRecognition.API");

    private ActivityRecognition() {
    }

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient();
    }
}
