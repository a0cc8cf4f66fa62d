// Stand-in for play-services-fitness's Fitness (not served): the API names a GoogleApiClient is built
// with, the live SensorsApi, and the history and recording clients.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Fitness {

    public static final GoogleApiClient.Api<Void> SENSORS_API = new GoogleApiClient.Api<>("Fitness.SENSORS_API");
    public static final GoogleApiClient.Api<Void> RECORDING_API = new GoogleApiClient.Api<>("Fitness.RECORDING_API");
    public static final GoogleApiClient.Api<Void> SESSIONS_API = new GoogleApiClient.Api<>("Fitness.SESSIONS_API");
    public static final GoogleApiClient.Api<Void> HISTORY_API = new GoogleApiClient.Api<>("Fitness.HISTORY_API");

    public static final SensorsApi SensorsApi = new SensorsApi();

    private Fitness() {
    }

    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient();
    }

    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        return new RecordingClient();
    }
}
