// Stand-in for play-services-fitness's SensorsApi (not served): live sensor data. The device has no
// live Fit sensor sources here, so findDataSources finds none; adding and removing a listener
// succeed. Results reach their callbacks on the main thread.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataSourcesResult;

import java.util.Collections;

public class SensorsApi {

    SensorsApi() {
    }

    public GoogleApiClient.PendingResult<DataSourcesResult> findDataSources(GoogleApiClient client,
                                                                            DataSourcesRequest request) {
        return new GoogleApiClient.PendingResult<>(
                new DataSourcesResult(Collections.<DataSource>emptyList(), Status.RESULT_SUCCESS));
    }

    public GoogleApiClient.PendingResult<Status> add(GoogleApiClient client, SensorRequest request,
                                                     OnDataPointListener listener) {
        return new GoogleApiClient.PendingResult<>(Status.RESULT_SUCCESS);
    }

    public GoogleApiClient.PendingResult<Status> remove(GoogleApiClient client, OnDataPointListener listener) {
        return new GoogleApiClient.PendingResult<>(Status.RESULT_SUCCESS);
    }
}
